// Seed data for the stand-in backend (see index.js): the rows whose objectIds the app's code fixes
// (StatusCorrida, StatusCondutor, payment methods, credit statuses, the credit billing system,
// the central) and the rows its jobs start from. Each row has a fixed objectId and is created
// only when missing, so running it again keeps what tests changed. SEED.md lists the ids.
const fs = require('fs');
const path = require('path');

const base = 'http://127.0.0.1:' + (process.env.PARSE_PORT || 1337) + '/parse';
const headers = {
  'X-Parse-Application-Id': process.env.PARSE_APP_ID || 'driverflow',
  'X-Parse-Master-Key': process.env.PARSE_MASTER_KEY || 'driverflowMasterKey',
};
const CENTRAL = 'centralFlow01';

async function call(method, url, body, contentType) {
  const res = await fetch(base + url, {
    method,
    headers: { ...headers, 'Content-Type': contentType || 'application/json' },
    body: body === undefined ? undefined : contentType ? body : JSON.stringify(body),
  });
  return { status: res.status, body: await res.json() };
}

const ptr = (className, objectId) => ({ __type: 'Pointer', className, objectId });
const geo = (latitude, longitude) => ({ __type: 'GeoPoint', latitude, longitude });
const ownerAcl = userId => ({ [userId]: { read: true, write: true } });

// Creates the row unless a row with that objectId exists. data may be a function (run only on create).
async function ensure(className, objectId, data) {
  const route = className === '_User' ? '/users/' : '/classes/' + className + '/';
  const found = await call('GET', route.slice(0, -1) + '?limit=1&where=' + encodeURIComponent(JSON.stringify({ objectId })));
  if (found.body.results && found.body.results.length) {
    return false;
  }
  const values = typeof data === 'function' ? await data() : data;
  const created = await call('POST', route.slice(0, -1), { objectId, ...values });
  if (created.status >= 300) {
    throw new Error(className + ' ' + objectId + ': ' + JSON.stringify(created.body));
  }
  return true;
}

async function ensureSchema(className, fields) {
  const found = await call('GET', '/schemas/' + className);
  if (found.status !== 200) {
    const created = await call('POST', '/schemas/' + className, { className, fields });
    if (created.status >= 300) {
      throw new Error('schema ' + className + ': ' + JSON.stringify(created.body));
    }
  }
}

async function uploadFile(name, file, type) {
  const res = await call('POST', '/files/' + name, fs.readFileSync(file), type);
  if (res.status >= 300) {
    throw new Error('file ' + name + ': ' + JSON.stringify(res.body));
  }
  return { __type: 'File', name: res.body.name, url: res.body.url };
}

async function main() {
  // Fixed ids from RideStatuses (pending, finished, accepted, cancelled, aborted, as the code
  // reads them; the names are only labels).
  const rideStatuses = {
    M2YecU8abR: 'Aguardando resposta do motorista', '49HuGlt2rr': 'Finalizada', aapmkArN20: 'Cancelada pelo passageiro',
    CCS09FHyJe: 'Em andamento', sp1JBbkfjX: 'Aceita', lEHKk0ancS: 'Cancelada', EpPJexDAQe: 'Abortada',
    izYkuxbKPb: 'Perdida', vuPNvd4AHz: 'Motorista no local',
  };
  for (const [id, nome] of Object.entries(rideStatuses)) {
    await ensure('StatusCorrida', id, { nome });
  }
  // DriverStatuses: available, busy, then in a race (IN_RACE_ID, STATUS_ID_D, STATUS_ID_E).
  const driverStatuses = {
    cqrjLFdxxo: 'Disponível', '6i2101yPwy': 'Ocupado', qhSq1H8XCc: 'Em corrida', HMwb7xKK49: 'A caminho do passageiro', GhrjUdf9M8: 'Com passageiro',
  };
  for (const [id, nome] of Object.entries(driverStatuses)) {
    await ensure('StatusCondutor', id, { nome });
  }
  // PaymentLabels.
  const payments = {
    KKmNHsKvow: 'Dinheiro', QPwr0Un2Qr: 'Cartão de Débito (Máquina)', Au76Z7CsIT: 'Cartão de Crédito (Máquina)',
    VD5cfPDBvE: 'Pagamento no App', qJ6dyVVMcC: 'Voucher (Corporativo)',
  };
  for (const [id, nome] of Object.entries(payments)) {
    await ensure('FormaPagamento', id, { nome });
  }
  // ChargeStatuses (AppConstants.creditStatusClass).
  await ensure('StatusCredito', '3bY7UgruZr', { nome: 'Debitado' });
  await ensure('StatusCredito', 'MIuODqt6CV', { nome: 'Estornado' });
  // SessionManager's credit billing system.
  await ensure('SistemaCobranca', 'UFq2OCmG6P', { nome: 'Créditos' });

  // The central (AppConstants.getServerConfig()[0]) and its app settings.
  await ensure('Central', CENTRAL, { nome: 'Central Flow', ativo: true });
  await ensure('ConfiguracoesApp', 'appSetFlw1', {
    central: ptr('Central', CENTRAL),
    contactPhone: '(11) 4000-1234',
    driverDocuments: ['CNH'],
    editPriceOption: false,
    showPriceBefore: true,
    showDestinationBefore: true,
    hidePaymentMethod: false,
    hideCancelDriver: false,
    hideChat: false,
    driverRegistrationMessage: 'Recebemos seu cadastro. Ele será analisado e avisaremos quando for aprovado.',
    driverAppSettings: {
      driverRandomBanner: true, hideSignupApp: false, hideRates: false, hidePassengerNumber: false,
      taximeterAvailable: false, showCancelNewRace: false, lockVehicleData: false,
      driverTermsLink: 'http://127.0.0.1:' + (process.env.PARSE_PORT || 1337) + '/public/web/termos.html',
    },
    acceptRaceTimeout: 15000,
    idleUpdateInterval: 420000,
    defaultUpdateInterval: 180000,
    realtimeUpdateInterval: 12000,
    splitEnabled: true,
    payPlayer: 'paggcerto',
  });
  await ensure('Integracoes', 'integrFlw1', { pacote: 'com.mobapps.driver.flow', integrations: {} });

  // Price settings: the default row and the one of São Paulo.
  const minutes = (one, two) => ({ minutos_ativado: '1', minutos_bandeira_1: one, minutos_bandeira_2: two });
  await ensure('ConfiguracoesPreco', 'precoPadr1', {
    nome: 'Padrão', padrao: true, taximetro_ativo: true, tarifa_fixa: false,
    bandeirada: 5.5, bandeirada_2: 6.5, bandeira_1: 2.5, bandeira_2: 3.1, tarifa_minima: 10.5, tarifa_minima_2: 12.5,
    habilitar_bandeira_2: true, horario_bandeira_1: 6, horario_bandeira_2: 20, minutos: minutes('0.4', '0.5'), taxa: 0,
  });
  await ensure('ConfiguracoesPreco', 'precoSaoP1', {
    nome: 'São Paulo', padrao: false, taximetro_ativo: true, tarifa_fixa: false,
    bandeirada: 4.5, bandeirada_2: 5.5, bandeira_1: 2.2, bandeira_2: 2.8, tarifa_minima: 9.5, tarifa_minima_2: 11.5,
    habilitar_bandeira_2: true, horario_bandeira_1: 6, horario_bandeira_2: 20, minutos: minutes('0.3', '0.4'), taxa: 0,
  });

  // States and cities.
  await ensure('Estado', 'estadoSP01', { nome: 'São Paulo', sigla: 'SP', status: true });
  await ensure('Estado', 'estadoMG01', { nome: 'Minas Gerais', sigla: 'MG', status: true });
  await ensure('Cidade', 'cidadeSP01', { nome: 'São Paulo', status: true, estado: ptr('Estado', 'estadoSP01'), configuracoesPreco: ptr('ConfiguracoesPreco', 'precoSaoP1') });
  await ensure('Cidade', 'cidadeCP01', { nome: 'Campinas', status: true, estado: ptr('Estado', 'estadoSP01') });
  await ensure('Cidade', 'cidadeBH01', { nome: 'Belo Horizonte', status: true, estado: ptr('Estado', 'estadoMG01') });

  // Drivers: one active (credit billing, no credits, a pay-in-app splitter with zero balances)
  // and one signed up but not yet active.
  await ensure('_User', 'userDrvAt1', { username: '11987654321', password: '123456', email: 'motorista@driverflow.com.br' });
  await ensure('Taxista', 'taxistaAt1', {
    user: ptr('_User', 'userDrvAt1'), central: ptr('Central', CENTRAL), cidade: ptr('Cidade', 'cidadeSP01'),
    nome: 'João Motorista', email: 'motorista@driverflow.com.br', cpf: '52998224725', rg: '123456789',
    celular: '11987654321', nascimento: { __type: 'Date', iso: '1985-04-12T00:00:00.000Z' },
    modeloMoto: 'Honda CG 160', ano: 2020, placa: 'ABC1D23', renavam: '12345678901', numero_alvara: '4567', regularizado: true,
    ativo: true, lixeira: false, bloqueado: false, livre: false, statusCondutor: ptr('StatusCondutor', '6i2101yPwy'),
    sistemaCobranca: ptr('SistemaCobranca', 'UFq2OCmG6P'), creditos: 0,
    payInApp: false, paggcertoSplitterId: 'splitDrv001',
    opcionais: [], maquinaDebito: false, maquinaCredito: false, vales: false,
    ACL: ownerAcl('userDrvAt1'),
  });
  await ensure('PaySplitter', 'splitAcc001', {
    splitter: 'splitDrv001', availableBalance: 0, currentBalance: 0, transferFee: 0,
    isMonday: false, isTuesday: false, isWednesday: false, isThursday: false, isFriday: false, ACL: {},
  });
  await ensure('_User', 'userDrvIn1', { username: '11912345678', password: '123456', email: 'novo@driverflow.com.br' });
  await ensure('Taxista', 'taxistaIn1', {
    user: ptr('_User', 'userDrvIn1'), central: ptr('Central', CENTRAL), cidade: ptr('Cidade', 'cidadeSP01'),
    nome: 'Pedro Novato', email: 'novo@driverflow.com.br', cpf: '11144477735', rg: '987654321',
    celular: '11912345678', modeloMoto: 'Yamaha Factor 150', ano: 2019, placa: 'XYZ9K87', renavam: '10987654321',
    ativo: false, lixeira: false, creditos: 0, ACL: ownerAcl('userDrvIn1'),
  });

  // A passenger with a user, and a race waiting for a driver.
  await ensure('_User', 'userPass01', { username: '11955554444', password: '123456', email: 'passageira@driverflow.com.br' });
  await ensure('Passageiro', 'passag0001', {
    nome: 'Maria Passageira', celular: '11955554444', email: 'passageira@driverflow.com.br', user: ptr('_User', 'userPass01'),
    ACL: { '*': { read: true }, userPass01: { read: true, write: true } },
  });
  await ensure('Corrida', 'corridaW01', {
    status: ptr('StatusCorrida', 'M2YecU8abR'), passageiro: ptr('Passageiro', 'passag0001'),
    central: ptr('Central', CENTRAL), cidade: ptr('Cidade', 'cidadeSP01'),
    origem: 'Av. Paulista, 1578 - Bela Vista, São Paulo', origemGeoPoint: geo(-23.561414, -46.655881),
    destino: 'Rua Augusta, 2690 - Jardins, São Paulo', coordenadasDestino: [[-23.565732, -46.668021]],
    formaPagamento: ptr('FormaPagamento', 'KKmNHsKvow'), precoEstimado: '18,50',
    ACL: { '*': { read: true, write: true } },
  });

  // Classes the app writes to (chat with LiveQuery, rating).
  await ensureSchema('ChatCorrida', { chat: { type: 'Array' } });
  await ensureSchema('AvaliacaoPassageiro', {
    corrida: { type: 'Pointer', targetClass: 'Corrida' }, nota: { type: 'Number' }, comentario: { type: 'String' },
  });

  // Advertising for drivers, with an image file and a link.
  await ensure('Publicidade', 'publicid01', async () => ({
    ativo: true, cidades: ['all'], segmento: 'condutores,passageiros', link: 'https://example.com/promocao',
    imagem: await uploadFile('anuncio.png', path.join(__dirname, 'public', 'anuncio.png'), 'image/png'),
  }));
  console.log('seed done');
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
