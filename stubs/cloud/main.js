// Stand-in for the app's cloud code (not part of the project): each function is written from
// its callers in the Java code (params, result shape, error messages) and works on the
// database. The pay-in-app functions stand in for the payment processor the app reaches
// through them: tokens, splitter balances, configuration, transfers and future releases are
// kept in the classes PayToken, PaySplitter, PayTransfer and PayRelease, all starting empty.
const crypto = require('crypto');

const master = { useMasterKey: true };
const TOKEN_MS = 30 * 60 * 1000;
// Parse error code the app checks (AppConstants.requestCode) when a driver account is already
// bound to another device.
const DEVICE_IN_USE = 137;

function fail(message, code) {
  throw new Parse.Error(code || Parse.Error.SCRIPT_FAILED, message);
}

function round2(n) {
  return Math.round(n * 100) / 100;
}

function pointer(className, id) {
  const o = new Parse.Object(className);
  o.id = id;
  return o;
}

// ---------------------------------------------------------------- login and settings

Parse.Cloud.define('loginCondutor', async req => {
  const input = String(req.params.input || '').trim();
  const query = new Parse.Query('Taxista');
  if (input.includes('@')) {
    query.matches('email', '^' + input.replace(/[.*+?^${}()|[\]\\]/g, '\\$&') + '$', 'i');
  } else {
    query.equalTo('cpf', input.replace(/\D/g, ''));
  }
  if (req.params.centralID) {
    query.equalTo('central', pointer('Central', req.params.centralID));
  }
  query.include('user');
  const driver = await query.first(master);
  if (!driver || !driver.get('user')) {
    fail('Object not found.', Parse.Error.OBJECT_NOT_FOUND);
  }
  if (!driver.get('lixeira') && !driver.get('ativo')) {
    fail('naoativo');
  }
  return driver;
});

async function settingsOfCentral(centralId) {
  const query = new Parse.Query('ConfiguracoesApp');
  query.equalTo('central', pointer('Central', centralId));
  return query.first(master);
}

Parse.Cloud.define('getIntegrationsConfig', async req => {
  const query = new Parse.Query('Integracoes');
  query.equalTo('pacote', req.params.pacote);
  const row = await query.first(master);
  if (!row || (row.get('hashkey') && row.get('hashkey') !== req.params.hashkey)) {
    return { integrations: {} };
  }
  return { integrations: row.get('integrations') || {} };
});

// ---------------------------------------------------------------- races

Parse.Cloud.define('getCallPoints', async () => {
  const query = new Parse.Query('Corrida');
  query.exists('origemGeoPoint');
  query.greaterThan('createdAt', new Date(Date.now() - 30 * 24 * 3600 * 1000));
  query.descending('createdAt');
  query.limit(500);
  query.select('origemGeoPoint');
  const races = await query.find(master);
  return races
    .map(r => ({ lat: r.get('origemGeoPoint').latitude, lng: r.get('origemGeoPoint').longitude }))
    .filter(p => !Number.isInteger(p.lat) && !Number.isInteger(p.lng));
});

Parse.Cloud.define('getRace', async req => {
  if (!req.user) {
    fail('Invalid session token', Parse.Error.INVALID_SESSION_TOKEN);
  }
  const query = new Parse.Query('Corrida');
  query.include(['status', 'passageiro', 'passageiro.user']);
  const race = await query.get(req.params.raceID, master);
  return race;
});

// Flag 1 runs from horario_bandeira_1 to horario_bandeira_2 (hours, local time), flag 2 the rest.
function useFlag2(settings) {
  if (!settings.get('habilitar_bandeira_2')) {
    return false;
  }
  const hour = Number(new Intl.DateTimeFormat('en-GB', { hour: 'numeric', hourCycle: 'h23', timeZone: 'America/Sao_Paulo' }).format(new Date()));
  return hour < settings.get('horario_bandeira_1') || hour >= settings.get('horario_bandeira_2');
}

Parse.Cloud.define('calculatePriceNew', async req => {
  const race = await new Parse.Query('Corrida').include('codigoPromocional').get(req.params.raceID, master);
  let settings;
  if (req.params.cityID) {
    const city = await new Parse.Query('Cidade').include('configuracoesPreco').get(req.params.cityID, master);
    settings = city.get('configuracoesPreco');
  }
  if (!settings) {
    settings = await new Parse.Query('ConfiguracoesPreco').equalTo('padrao', true).first(master);
  }
  if (!settings) {
    fail('Sem configuração de preço');
  }
  const flag2 = useFlag2(settings);
  const km = Number(req.params.distance || 0) / 1000;
  const minutes = Math.max(0, (Date.now() - race.createdAt.getTime()) / 60000);
  const minimum = settings.get(flag2 ? 'tarifa_minima_2' : 'tarifa_minima') || 0;
  let time = 0;
  let price;
  if (settings.get('tarifa_fixa')) {
    price = minimum;
  } else {
    const perMinute = settings.get('minutos') || {};
    if (String(perMinute.minutos_ativado) === '1' || String(perMinute.minutos_ativado).toLowerCase() === 'true') {
      time = round2(minutes * Number(perMinute[flag2 ? 'minutos_bandeira_2' : 'minutos_bandeira_1'] || 0));
    }
    price = (settings.get(flag2 ? 'bandeirada_2' : 'bandeirada') || 0) + km * (settings.get(flag2 ? 'bandeira_2' : 'bandeira_1') || 0) + time;
    price = Math.max(price, minimum);
  }
  if (race.get('precoDinamico') > 0) {
    price = price * race.get('precoDinamico');
  }
  price = round2(price);
  const promo = race.get('codigoPromocional');
  const discount = round2(Math.min(price, (promo && promo.get('desconto')) || 0));
  const fee = round2(price * (settings.get('taxa') || 0) / 100);
  return { preco: price, valorFinal: round2(price - discount), taxa: fee, desconto: discount, tempo: time };
});

Parse.Cloud.define('getPassenger', async req => {
  const query = new Parse.Query('Passageiro');
  query.select('nome');
  return query.get(req.params.passengerID, master);
});

// ---------------------------------------------------------------- pay-in-app processor

Parse.Cloud.define('requestToken', async req => {
  if (!req.user || req.user.id !== req.params.userId) {
    fail('Invalid session token', Parse.Error.INVALID_SESSION_TOKEN);
  }
  const token = new Parse.Object('PayToken');
  token.set('token', crypto.randomBytes(24).toString('hex'));
  token.set('user', req.user);
  token.set('expiresAt', new Date(Date.now() + TOKEN_MS));
  token.setACL(new Parse.ACL());
  await token.save(null, master);
  return token.get('token');
});

// The driver row of the token's user.
async function driverOfToken(value) {
  const token = await new Parse.Query('PayToken').equalTo('token', String(value || '')).first(master);
  if (!token || token.get('expiresAt') < new Date()) {
    fail('INVALID_TOKEN');
  }
  const driver = await new Parse.Query('Taxista').equalTo('user', token.get('user')).first(master);
  if (!driver) {
    fail('INVALID_TOKEN');
  }
  return driver;
}

// The stored account of a splitter owned by the token's driver, created with zeros when new.
async function splitterOf(token, splitterId) {
  const driver = await driverOfToken(token);
  if (!splitterId || driver.get('paggcertoSplitterId') !== splitterId) {
    fail('SPLITTER_NOT_FOUND');
  }
  let account = await new Parse.Query('PaySplitter').equalTo('splitter', splitterId).first(master);
  if (!account) {
    account = new Parse.Object('PaySplitter');
    account.set({
      splitter: splitterId, availableBalance: 0, currentBalance: 0, transferFee: 0,
      isMonday: false, isTuesday: false, isWednesday: false, isThursday: false, isFriday: false,
    });
    account.setACL(new Parse.ACL());
    await account.save(null, master);
  }
  return account;
}

function startOfToday() {
  const d = new Date();
  d.setUTCHours(0, 0, 0, 0);
  return d;
}

async function futureReleases(splitterId) {
  const query = new Parse.Query('PayRelease');
  query.equalTo('splitter', splitterId);
  query.greaterThanOrEqualTo('day', startOfToday());
  query.ascending('day');
  return query.find(master);
}

Parse.Cloud.define('getPayAppConfig', async req => {
  const driver = await driverOfToken(req.params.token);
  const settings = driver.get('central') ? await settingsOfCentral(driver.get('central').id) : null;
  return {
    splitEnabled: !!(settings && settings.get('splitEnabled')),
    player: (settings && settings.get('payPlayer')) || null,
  };
});

Parse.Cloud.define('getSplittersBalance', async req => {
  const ids = Array.isArray(req.params.splitters) ? req.params.splitters : [req.params.splitters];
  const total = { availableBalance: 0, transferFee: 0, currentBalance: 0, futureBalance: 0 };
  for (const id of ids) {
    const account = await splitterOf(req.params.token, id);
    const releases = await futureReleases(id);
    total.availableBalance += account.get('availableBalance') || 0;
    total.currentBalance += account.get('currentBalance') || 0;
    total.transferFee = Math.max(total.transferFee, account.get('transferFee') || 0);
    total.futureBalance += releases.reduce((sum, r) => sum + (r.get('amount') || 0), 0);
  }
  for (const key of Object.keys(total)) {
    total[key] = round2(total[key]);
  }
  return total;
});

const DAYS = ['Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday'];

Parse.Cloud.define('getSplitterConfig', async req => {
  const account = await splitterOf(req.params.token, req.params.splitter);
  const result = {};
  for (const day of DAYS) {
    result['is' + day] = !!account.get('is' + day);
  }
  return result;
});

Parse.Cloud.define('setSplitterConfig', async req => {
  const account = await splitterOf(req.params.token, req.params.splitter);
  for (const day of DAYS) {
    account.set('is' + day, !!req.params[day.toLowerCase()]);
  }
  await account.save(null, master);
  return { success: true };
});

Parse.Cloud.define('getSplitterTransferences', async req => {
  await splitterOf(req.params.token, req.params.splitter);
  const query = new Parse.Query('PayTransfer');
  query.equalTo('splitter', req.params.splitter);
  query.descending('createdAt');
  query.limit(1000);
  const transfers = await query.find(master);
  const days = [];
  for (const t of transfers) {
    const day = t.createdAt.toISOString().substring(0, 10);
    if (!days.length || days[days.length - 1].day !== day) {
      days.push({ day, cashoutRequests: [] });
    }
    days[days.length - 1].cashoutRequests.push({
      created: t.createdAt.toISOString(), status: t.get('status'), amount: t.get('amount'),
    });
  }
  return { days };
});

Parse.Cloud.define('getSplitterFutureRelease', async req => {
  await splitterOf(req.params.token, req.params.splitter);
  const releases = await futureReleases(req.params.splitter);
  return { days: releases.map(r => ({ day: r.get('day').toISOString(), amount: r.get('amount') })) };
});

Parse.Cloud.define('requestSplitterWithdraw', async req => {
  const account = await splitterOf(req.params.token, req.params.splitter);
  const amount = round2(Number(req.params.amount));
  if (!(amount > 0)) {
    fail('INVALID_AMOUNT');
  }
  if (amount > (account.get('availableBalance') || 0)) {
    return { error: 'AMOUNT_NOT_AVAILABLE' };
  }
  account.increment('availableBalance', -amount);
  account.increment('currentBalance', -amount);
  await account.save(null, master);
  const transfer = new Parse.Object('PayTransfer');
  transfer.set({ splitter: req.params.splitter, amount, status: 'pending' });
  transfer.setACL(new Parse.ACL());
  await transfer.save(null, master);
  return { success: true, transferId: transfer.id };
});

// ---------------------------------------------------------------- rules

// One driver per CPF.
Parse.Cloud.beforeSave('Taxista', async req => {
  const cpf = req.object.get('cpf');
  if (cpf && req.object.dirty('cpf')) {
    const query = new Parse.Query('Taxista').equalTo('cpf', cpf);
    if (req.object.id) {
      query.notEqualTo('objectId', req.object.id);
    }
    if (await query.first(master)) {
      fail('existecpf', Parse.Error.VALIDATION_ERROR);
    }
  }
});

// Single device: an installation bound to a user whose driver row already names another
// installation is refused.
Parse.Cloud.beforeSave(Parse.Installation, async req => {
  const user = req.object.get('user');
  if (!user) {
    return;
  }
  const driver = await new Parse.Query('Taxista').equalTo('user', user).include('installation').first(master);
  const bound = driver && driver.get('installation');
  if (!bound || bound.id === req.object.id) {
    return;
  }
  // A bound installation that no longer exists or has the same installationId is the same device.
  if (!bound.get('installationId') || bound.get('installationId') === req.object.get('installationId')) {
    return;
  }
  fail('Instalação não é válida', DEVICE_IN_USE);
});
