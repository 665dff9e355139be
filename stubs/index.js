// Stand-in for the app's hosted backend: the real parse-server (npm) with stand-in cloud code
// (cloud/main.js), plus the outside HTTP services the app calls, served on the same port:
// static files under /public (banks list, password-reset page) and a distance-matrix service
// in the shape of the Mapbox Directions Matrix API (/directions-matrix/v1/mapbox/<profile>/<coords>).
const path = require('path');
const fs = require('fs');

const port = Number(process.env.PARSE_PORT || 1337);
const appId = process.env.PARSE_APP_ID || 'driverflow';
const masterKey = process.env.PARSE_MASTER_KEY || 'driverflowMasterKey';
const databaseURI = process.env.DATABASE_URI || 'postgres://driverflow:driverflow@127.0.0.1:5432/driverflow';
const dataDir = path.resolve(process.env.PARSE_DATA_DIR || path.join(__dirname, 'data'));
const mailLog = path.resolve(process.env.PARSE_MAIL_LOG || path.join(dataDir, 'mails.log'));
const serverURL = 'http://127.0.0.1:' + port + '/parse';
const chatClass = 'ChatCorrida';

fs.mkdirSync(dataDir, { recursive: true });
// parse-server's ./logs and the FS files adapter's ./files live in the working directory.
process.chdir(dataDir);
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

// E-mail stand-in: each mail is appended to a file as one JSON line.
const emailAdapter = {
  sendMail(mail) {
    const line = JSON.stringify({ date: new Date().toISOString(), to: mail.to, subject: mail.subject, text: mail.text });
    fs.appendFileSync(mailLog, line + '\n');
    return Promise.resolve();
  },
};

// Great-circle distance in meters.
function haversine(a, b) {
  const rad = Math.PI / 180;
  const dLat = (b[1] - a[1]) * rad;
  const dLng = (b[0] - a[0]) * rad;
  const h = Math.sin(dLat / 2) ** 2 + Math.cos(a[1] * rad) * Math.cos(b[1] * rad) * Math.sin(dLng / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(h));
}

const extra = express.Router();
// The reset page reads the application id from here.
extra.get('/public/web/config.js', (req, res) => {
  res.type('application/javascript').send('window.PARSE_APP_ID = ' + JSON.stringify(appId) + ';\n');
});
extra.use('/public', express.static(path.join(__dirname, 'public')));
// The app expects the older servers' answer to a reset for an unknown e-mail: code 205
// (EMAIL_NOT_FOUND); parse-server 9 answers 101.
extra.post('/parse/requestPasswordReset', (req, res, next) => {
  const json = res.json.bind(res);
  res.json = body => json(body && body.code === 101 ? { code: 205, error: body.error } : body);
  next();
});
// Distance matrix: coordinates "lng,lat;lng,lat;..." -> distances (m) and durations (s) [from][to].
extra.get('/directions-matrix/v1/mapbox/:profile/:coords', (req, res) => {
  const points = req.params.coords.split(';').map(p => p.split(',').map(Number));
  if (points.length < 2 || points.some(p => p.length !== 2 || p.some(isNaN))) {
    return res.status(422).json({ code: 'InvalidInput', message: 'Coordinates are invalid' });
  }
  const distances = points.map(a => points.map(b => Math.round(haversine(a, b) * 10) / 10));
  // 30 km/h average city speed.
  const durations = distances.map(row => row.map(d => Math.round(d / (30000 / 3600) * 10) / 10));
  const waypoint = p => ({ name: '', location: p });
  res.json({ code: 'Ok', distances, durations, sources: points.map(waypoint), destinations: points.map(waypoint) });
});

ParseServer.startApp({
  databaseURI,
  appId,
  masterKey,
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL,
  publicServerURL: serverURL,
  appName: 'Driver Flow',
  port,
  host: '127.0.0.1',
  mountPath: '/parse',
  middleware: extra,
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  allowClientClassCreation: true,
  allowCustomObjectId: true,
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForAuthenticatedUser: true, enableForPublic: false, enableForAnonymousUser: false },
  emailAdapter,
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  liveQuery: { classNames: [chatClass] },
  startLiveQueryServer: true,
}).then(() => {
  console.log('parse-server running on ' + serverURL);
}).catch(err => {
  console.error(err);
  process.exit(1);
});
