// Test data for PageTest: a fake VeilNative that records each call and answers it as native code
// does, and a driver that pushes events and uses each control in turn, then writes the calls.
window.CALLS = [];
window.VeilNative = { api: function (action, json, id) {
  CALLS.push(action + ' ' + json);
  var a = JSON.parse(json), r = { ok: true };
  if (action === 'getState') r = { status: 'disconnected', platform: 'android', version: '1.6.7', features: { kill: true, auto: true, adblock: false } };
  if (action === 'pingBatch') { r = { pings: {} }; a.ids.forEach(function (i) { r.pings[i] = 50; }); }
  if (action === 'fetchServers') r = { servers: [{ id: 'd4v', p: 'vless', cc: 'FR', name: 'Node D', host: 'h' }] };
  if (action === 'getIpInfo') r = { ip: '203.0.113.7', cc: 'NL', city: 'Amsterdam' };
  if (action === 'stats') r = { connected: true, up: 2048, down: 3145728, ping: 42 };
  if (action === 'connect') r = { ok: true, async: true, server: { id: a.id || 'a1v', cc: 'DE', name: 'Node B' } };
  if (action === 'openUrl') { setTimeout(function () { __nErr(id, 'no app for the link'); }, 0); return; }
  setTimeout(function () { __nCb(id, r); }, 0);
} };
window.addEventListener('load', function () {
  function $(id) { return document.getElementById(id); }
  var steps = [
    function () { __nEvent('servers', [{ id: 'a1v', p: 'vless', cc: 'NL', name: 'Node A', host: 'h' },
      { id: 'b2t', p: 'trojan', cc: 'DE', name: 'Node B', host: 'h', ping: 80, ok: true },
      { id: 'c3s', p: 'ss', cc: null, name: 'Node C', host: 'h', ok: false }]); },
    function () { document.querySelectorAll('#list li')[1].click(); $('connect').click(); },
    function () { __nEvent('status', { state: 'connected', server: { id: 'b2t', cc: 'DE', name: 'Node B' } }); },
    function () {}, function () {}, function () {}, function () {}, function () {}, function () {},
    function () { window.SEEN = $('status').className + ' | ' + $('server').textContent + ' | ' + $('stats').textContent;
                  $('disconnect').click(); __nEvent('status', { state: 'disconnected', error: 'user' }); },
    function () { $('refresh').click(); },
    function () { $('ipCheck').click(); },
    function () { $('ipCopy').click(); },
    function () { $('kill').click(); $('adblock').click(); },
    function () { $('src').value = 'https://example.org/sub.txt'; $('srcSave').click(); $('srcOpen').click(); },
    function () { $('lang').value = 'fa'; $('lang').dispatchEvent(new Event('change')); },
    function () {
      var out = document.createElement('pre'); out.id = 'result';
      out.textContent = JSON.stringify({ calls: CALLS, seen: SEEN, list: $('list').textContent, ip: $('ip').textContent,
        status: $('status').className + ' ' + $('state').textContent + ' ' + $('error').textContent,
        dir: document.documentElement.dir, toast: $('toast').textContent, connectLabel: $('connect').textContent });
      document.body.appendChild(out);
    }
  ];
  steps.forEach(function (f, i) { setTimeout(f, 500 * (i + 1)); });
});
