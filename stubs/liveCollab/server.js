// Stand-in for the outside live collaboration server (a Node.js program that is not part of this project),
// launched by SvcLiveCollab as: node server.js --port <wsPort> --systemClientPort <port> [--logDebug true] [--logPath p].
// It speaks only the system socket protocol of SvcLiveCollab (flat JSON objects, no separator): it connects back
// to --systemClientPort and sends "context" with its wsUrl, acks each "newClient" and keeps its token; a client
// joining a workspace (GET <wsUrl with http:>?token=..&wspCd=..) makes it send "checkPerm" and get the "hasPerm"
// value as {"wspCd":..,"value":..}. No websocket, no collaboration. Plain Node.js; it exits when the socket closes.
'use strict';
const net = require('net'), http = require('http');
const args = {};
for (let i = 2; i < process.argv.length - 1; i += 2) args[process.argv[i].replace(/^--/, '')] = process.argv[i + 1];
const clients = {}, waiting = {};
let sys;
const send = (m) => sys.write(JSON.stringify(m));

function receive(m) {
  if (m.type === 'newClient') {
    clients[m.token] = m;
    send({type: 'ack'});
  } else if (m.type === 'hasPerm') {
    const k = m.clientId + ' ' + m.wspCd;
    for (const res of waiting[k] || []) {
      res.writeHead(200, {'Content-Type': 'application/json'});
      res.end(JSON.stringify({wspCd: m.wspCd, value: m.value}));
    }
    delete waiting[k];
  }
}

http.createServer((req, res) => {
  const q = new URL(req.url, 'http://localhost').searchParams, c = clients[q.get('token')], wspCd = q.get('wspCd');
  if (!c || !wspCd) {
    res.writeHead(403);
    return res.end();
  }
  (waiting[c.clientId + ' ' + wspCd] ||= []).push(res);
  send({type: 'checkPerm', account: c.account, clientId: c.clientId, wspCd: wspCd});
}).listen(+args.port, '127.0.0.1', () => {
  sys = net.connect(+args.systemClientPort, '127.0.0.1', () => send({type: 'context', wsUrl: 'ws://localhost:' + args.port + '/'}));
  sys.setEncoding('utf8');
  let buf = '';
  sys.on('data', (d) => {
    for (const ch of d) {
      buf += ch;
      if (ch !== '}') continue;
      let m;
      try {
        m = JSON.parse(buf);
      } catch (e) {
        continue;
      }
      buf = '';
      receive(m);
    }
  });
  sys.on('close', () => process.exit(0));
  sys.on('error', () => process.exit(1));
});
