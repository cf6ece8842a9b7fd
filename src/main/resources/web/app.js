'use strict';
// SNKAWatchMap dashboard: plain DOM code, REST calls under /api, live updates over /ws.

const TOKEN_KEY = 'watchmapToken';
const TABS = ['map', 'players', 'alerts', 'audit', 'server'];
let token = sessionStorage.getItem(TOKEN_KEY);
let cfg = null;            // GET /api/config
let players = {};          // uuid -> player JSON, kept live by the WebSocket
let alerts = [];
let alertsLoaded = false, auditLoaded = false, unseenAlerts = 0;
let currentTab = 'map';
let selected = null;       // uuid shown in the player detail
let ws = null, wsRetry = null, wsWasOpen = false;
const rowFor = {};         // uuid -> players table row
const map = { world: null, cx: 0, cz: 0, ox: 0, oz: 0, tiles: {}, raf: 0, errShown: false, justDragged: false };

// ── Helpers ─────────────────────────────────────────────────────────────

const $ = id => document.getElementById(id);

// Builds an element. Text always goes in as text, never as HTML.
function h(tag, props, kids) {
  const e = document.createElement(tag);
  for (const k in props || {}) {
    if (k === 'text') e.textContent = props[k];
    else if (k.startsWith('on')) e.addEventListener(k.slice(2), props[k]);
    else e.setAttribute(k, props[k]);
  }
  (kids || []).forEach(c => { if (c != null) e.append(c); });
  return e;
}

const td = v => h('td', { text: v == null ? '' : String(v) });
const num = v => v == null ? '-' : String(Math.round(v * 10) / 10);
const pos = p => Math.round(p.x) + ', ' + Math.round(p.y) + ', ' + Math.round(p.z);
const time = ms => ms ? new Date(ms).toLocaleString() : '-';
const show = (id, on) => $(id).classList.toggle('hidden', !on);

function say(id, text, ok) {
  const e = $(id);
  e.textContent = text || '';
  e.className = 'msg' + (ok ? ' ok' : '');
}
const fail = id => err => say(id, err.message);

// Calls the API and rejects with the server's `error` text. A 401 ends the session.
function api(path, method, body) {
  const opts = { method: method || 'GET', headers: {} };
  if (token) opts.headers.Authorization = 'Bearer ' + token;
  if (body !== undefined) {
    opts.headers['Content-Type'] = 'application/json';
    opts.body = JSON.stringify(body);
  }
  return fetch('/api' + path, opts).then(res => res.text().then(text => {
    let data = null;
    try { data = text ? JSON.parse(text) : null; } catch (e) { data = null; }
    if (res.ok) return data;
    if (res.status === 401 && token) endSession('Session expired, please log in again.');
    throw new Error((data && data.error) || ('Request failed (HTTP ' + res.status + ')'));
  }), () => { throw new Error('Server unreachable'); });
}

function kvTable(table, obj) {
  table.textContent = '';
  Object.keys(obj || {}).forEach(k => {
    const v = obj[k];
    const cell = v == null ? '-' : typeof v === 'object' ? h('pre', { text: JSON.stringify(v, null, 2) }) : String(v);
    table.append(h('tr', null, [h('th', { text: k }), h('td', null, [cell])]));
  });
}

// ── Session ─────────────────────────────────────────────────────────────

function startSession() {
  api('/auth/me').then(me => {
    $('who').textContent = me.username + ' (' + me.role + ')';
    show('login', false);
    show('app', true);
    connectWs();
    showTab(currentTab);
    return Promise.all([api('/config'), api('/worlds'), api('/players')]).then(r => {
      cfg = r[0];
      setPlayers(r[2]);
      initMap(r[1]);
    }).catch(fail('mapMsg'));
  }).catch(err => {
    if (!token) return;
    show('login', true);
    say('loginMsg', err.message);
  });
}

function endSession(msg) {
  token = null;
  sessionStorage.removeItem(TOKEN_KEY);
  wsWasOpen = false;
  closeWs();
  show('app', false);
  show('login', true);
  say('loginMsg', msg);
}

$('loginForm').addEventListener('submit', ev => {
  ev.preventDefault();
  say('loginMsg', '');
  api('/auth/login', 'POST', { username: $('loginUser').value, password: $('loginPass').value }).then(r => {
    token = r.token;
    sessionStorage.setItem(TOKEN_KEY, token);
    $('loginPass').value = '';
    startSession();
  }).catch(fail('loginMsg'));
});

$('setupForm').addEventListener('submit', ev => {
  ev.preventDefault();
  const body = { token: $('setupToken').value.trim(), username: $('setupUser').value, password: $('setupPass').value };
  api('/auth/setup', 'POST', body).then(r => {
    say('setupMsg', r.message, true);
    $('setupForm').reset();
  }).catch(fail('setupMsg'));
});

$('logoutBtn').onclick = () => api('/auth/logout', 'POST').catch(() => null).then(() => endSession(''));

$('pwToggle').onclick = () => $('pwForm').classList.toggle('hidden');

$('pwForm').addEventListener('submit', ev => {
  ev.preventDefault();
  const body = { currentPassword: $('pwCurrent').value, newPassword: $('pwNew').value, confirmPassword: $('pwConfirm').value };
  api('/auth/change-password', 'POST', body).then(r => {
    say('pwMsg', r.message, true);
    $('pwForm').reset();
  }).catch(fail('pwMsg'));
});

// ── Tabs ────────────────────────────────────────────────────────────────

function showTab(name) {
  currentTab = name;
  TABS.forEach(t => show('tab-' + t, t === name));
  document.querySelectorAll('#tabs button').forEach(b => b.classList.toggle('active', b.dataset.tab === name));
  if (name === 'map') drawMap();
  else if (name === 'players') drawPlayers();
  else if (name === 'alerts') {
    unseenAlerts = 0;
    alertBadge();
    if (!alertsLoaded) loadAlerts(); else drawAlerts();
  } else if (name === 'audit' && !auditLoaded) loadAudit();
  else if (name === 'server') loadServer();
}

document.querySelectorAll('#tabs button').forEach(b => { b.onclick = () => showTab(b.dataset.tab); });

// ── Map ─────────────────────────────────────────────────────────────────

const blocksPerTile = () => Math.max(1, cfg.chunksPerTile) * 16;
const scale = () => cfg.tileSize / blocksPerTile();   // pixels per block
const underground = () => cfg.undergroundEnabled && $('ugOn').checked;

function initMap(worlds) {
  const sel = $('worldSel');
  sel.textContent = '';
  worlds.forEach(w => sel.append(h('option', { value: w.name, text: w.name + ' (' + w.dimension + ')' })));
  if (map.world && worlds.some(w => w.name === map.world)) sel.value = map.world;
  show('ugBox', cfg.undergroundEnabled);
  if (cfg.undergroundEnabled) {
    const y = $('ugY');
    y.min = cfg.undergroundMinY;
    y.max = cfg.undergroundMaxY;
    if (y.value === '') y.value = Math.max(cfg.undergroundMinY, Math.min(cfg.undergroundMaxY, 0));
  }
  const p = Object.values(players).find(q => q.world === sel.value);
  setWorld(sel.value, p);
}

// Shows a world, centred on the given point or on the block 0, 0.
function setWorld(name, centre) {
  if (map.world && map.world !== name) wsSend({ type: 'unsubscribe_world', world: map.world });
  map.world = name;
  map.cx = centre ? centre.x : 0;
  map.cz = centre ? centre.z : 0;
  wsSend({ type: 'subscribe_world', world: name });
  resetTiles();
}

function ugY() {
  const v = parseInt($('ugY').value, 10);
  const y = Math.max(cfg.undergroundMinY, Math.min(cfg.undergroundMaxY, isNaN(v) ? 0 : v));
  $('ugY').value = y;
  return y;
}

function tilePath(tx, tz) {
  const layer = underground() ? 'underground/' + ugY() : '0';
  return '/tiles/' + encodeURIComponent(map.world) + '/' + layer + '/' + tx + '_' + tz + '.png?token=' + encodeURIComponent(token);
}

function resetTiles() {
  map.tiles = {};
  $('tiles').textContent = '';
  map.errShown = false;
  say('mapMsg', '');
  drawMap();
}

function scheduleDraw() {
  if (!map.raf) map.raf = requestAnimationFrame(() => { map.raf = 0; drawMap(); });
}

function drawMap() {
  if (!cfg || !map.world || currentTab !== 'map') return;
  const vp = $('viewport'), w = vp.clientWidth, ht = vp.clientHeight, size = cfg.tileSize;
  if (!(size > 0)) return;
  // Pixel offset of block 0, 0 inside the viewport; tile tx starts at tx * size + ox.
  map.ox = Math.round(w / 2 - map.cx * scale());
  map.oz = Math.round(ht / 2 - map.cz * scale());
  const want = [];
  for (let tx = Math.floor(-map.ox / size); tx * size + map.ox < w; tx++) {
    for (let tz = Math.floor(-map.oz / size); tz * size + map.oz < ht; tz++) want.push([tx, tz]);
  }
  // Nearest to the centre first, capped at maxVisibleTiles.
  const dist = t => Math.abs(t[0] * size + map.ox + size / 2 - w / 2) + Math.abs(t[1] * size + map.oz + size / 2 - ht / 2);
  want.sort((a, b) => dist(a) - dist(b));
  const keep = {};
  want.slice(0, cfg.maxVisibleTiles || 140).forEach(t => {
    const key = t[0] + '_' + t[1];
    const img = map.tiles[key] || addTile(t[0], t[1]);
    keep[key] = true;
    img.style.left = (t[0] * size + map.ox) + 'px';
    img.style.top = (t[1] * size + map.oz) + 'px';
  });
  Object.keys(map.tiles).forEach(key => {
    if (!keep[key]) { map.tiles[key].remove(); delete map.tiles[key]; }
  });
  drawMarkers();
  $('mapPos').textContent = 'Centre ' + Math.round(map.cx) + ', ' + Math.round(map.cz);
}

function addTile(tx, tz) {
  const img = h('img', { class: 'tile', alt: '', draggable: 'false' });
  img.style.width = img.style.height = cfg.tileSize + 'px';
  Object.assign(img, { tx: tx, tz: tz, pending: true, tried: Date.now() });
  img.onload = () => { img.pending = isPlaceholder(img); };
  img.onerror = () => { img.pending = false; tileError(tilePath(tx, tz)); };
  img.src = '/api' + tilePath(tx, tz);
  map.tiles[tx + '_' + tz] = img;
  $('tiles').append(img);
  return img;
}

function reloadTile(img) {
  img.pending = true;
  img.tried = Date.now();
  img.src = '/api' + tilePath(img.tx, img.tz) + '&v=' + img.tried;
}

// An image cannot read the error body, so the first failing tile is fetched once to show it.
function tileError(path) {
  if (map.errShown) return;
  map.errShown = true;
  api(path).catch(fail('mapMsg'));
}

// Missing and rate-limited tiles come back as a 256 px placeholder with a fixed background colour.
const probe = document.createElement('canvas').getContext('2d');
function isPlaceholder(img) {
  if (img.naturalWidth < 8) return true;
  if (img.naturalWidth !== 256) return false;
  try {
    probe.imageSmoothingEnabled = false;
    probe.clearRect(0, 0, 1, 1);
    probe.drawImage(img, 1, 1, 1, 1, 0, 0, 1, 1);
    const d = probe.getImageData(0, 0, 1, 1).data, c = d[0] + ',' + d[1] + ',' + d[2];
    return c === '18,22,30' || c === '40,25,10';
  } catch (e) {
    return false;
  }
}

// Every 5 s a few placeholder tiles are asked for again, oldest first, to stay within the tile rate limit.
setInterval(() => {
  if (!token || !cfg || currentTab !== 'map') return;
  Object.values(map.tiles).filter(i => i.pending && i.complete)
    .sort((a, b) => a.tried - b.tried).slice(0, 8).forEach(reloadTile);
}, 5000);

function tileDirty(d) {
  if (d.world !== map.world || underground()) return;
  const img = map.tiles[d.x + '_' + d.z];
  if (img) reloadTile(img);
}

function drawMarkers() {
  const box = $('markers');
  box.textContent = '';
  const s = scale();
  Object.values(players).forEach(p => {
    if (p.world !== map.world || p.x == null) return;
    const m = h('div', { class: 'marker', title: p.name + ' (' + pos(p) + ')', onclick: () => { if (!map.justDragged) openPlayer(p.uuid); } },
      [h('span', { text: p.name })]);
    m.style.left = Math.round(p.x * s + map.ox) + 'px';
    m.style.top = Math.round(p.z * s + map.oz) + 'px';
    box.append(m);
  });
}

let drag = null;
$('viewport').addEventListener('pointerdown', ev => {
  if (!cfg) return;
  drag = { x: ev.clientX, y: ev.clientY, cx: map.cx, cz: map.cz, moved: false };
  map.justDragged = false;
  ev.preventDefault();
});
window.addEventListener('pointermove', ev => {
  if (!drag) return;
  const dx = ev.clientX - drag.x, dy = ev.clientY - drag.y;
  if (Math.abs(dx) + Math.abs(dy) > 3) drag.moved = true;
  map.cx = drag.cx - dx / scale();
  map.cz = drag.cz - dy / scale();
  scheduleDraw();
});
const endDrag = () => {
  if (drag) map.justDragged = drag.moved;
  drag = null;
};
window.addEventListener('pointerup', endDrag);
window.addEventListener('pointercancel', endDrag);
window.addEventListener('resize', scheduleDraw);

$('worldSel').onchange = () => setWorld($('worldSel').value);
$('ugOn').onchange = resetTiles;
$('ugY').onchange = resetTiles;
$('renderBtn').onclick = () => {
  if (!map.world) return;
  api('/render/world/' + encodeURIComponent(map.world), 'POST').then(r => say('mapMsg', r.message, true)).catch(fail('mapMsg'));
};

// ── Players ─────────────────────────────────────────────────────────────

function setPlayers(list) {
  players = {};
  (list || []).forEach(p => { players[p.uuid] = p; });
  livePlayers();
}

function loadPlayers() {
  say('playersMsg', '');
  api('/players').then(setPlayers).catch(fail('playersMsg'));
}

function livePlayers() {
  drawPlayers();
  if (currentTab === 'map') scheduleDraw();
}

// Rows are updated in place so a click is not lost when a live update arrives.
function drawPlayers() {
  if (currentTab !== 'players') return;
  const body = $('playersBody');
  const list = Object.values(players).sort((a, b) => String(a.name).localeCompare(String(b.name)));
  list.forEach((p, i) => {
    const id = p.uuid;
    let tr = rowFor[id];
    if (!tr) {
      tr = rowFor[id] = h('tr', { onclick: () => openPlayer(id) });
      for (let c = 0; c < 7; c++) tr.append(h('td'));
    }
    [p.name, p.world, pos(p), num(p.health) + ' / ' + num(p.maxHealth), p.ping + ' ms', p.gamemode, p.group || '-']
      .forEach((v, c) => { if (tr.cells[c].textContent !== String(v)) tr.cells[c].textContent = v; });
    tr.className = id === selected ? 'sel' : '';
    if (body.children[i] !== tr) body.insertBefore(tr, body.children[i] || null);
  });
  Object.keys(rowFor).forEach(id => {
    if (!players[id]) { rowFor[id].remove(); delete rowFor[id]; }
  });
  if (selected) drawInfo();
}

function openPlayer(id) {
  selected = id;
  if (currentTab !== 'players') showTab('players'); else drawPlayers();
  show('detail', true);
  $('detailName').textContent = players[id] ? players[id].name : id;
  $('detailInfo').textContent = '';
  $('invBox').textContent = '';
  $('historyBody').textContent = '';
  say('detailMsg', '');
  api('/players/' + id).then(p => {
    players[id] = Object.assign(players[id] || {}, p);
    if (selected === id) drawInfo();
  }).catch(fail('detailMsg'));
  api('/players/' + id + '/history').then(rows => { if (selected === id) drawHistory(rows); }).catch(fail('detailMsg'));
}

function drawInfo() {
  const p = players[selected];
  if (!p) return;
  $('detailName').textContent = p.name;
  const flags = ['sneaking', 'sprinting', 'flying', 'gliding', 'swimming', 'inVehicle'].filter(k => p[k]);
  kvTable($('detailInfo'), {
    UUID: p.uuid, World: p.world + ' (' + p.dimension + ')', Position: pos(p),
    'Yaw / pitch': num(p.yaw) + ' / ' + num(p.pitch), Health: num(p.health) + ' / ' + num(p.maxHealth),
    Food: p.foodLevel, Armour: p.armorPoints, Ping: p.ping + ' ms', 'Game mode': p.gamemode,
    'Held item': p.heldItem, 'XP level': p.xpLevel, Operator: p.op ? 'yes' : 'no', Group: p.group || '-',
    State: flags.join(', ') || '-', Updated: time(p.capturedAt)
  });
}

function drawHistory(rows) {
  const body = $('historyBody');
  body.textContent = '';
  (rows || []).forEach(r => body.append(h('tr', null, [td(time(r.timestamp)), td(r.world), td(num(r.x)), td(num(r.y)),
    td(num(r.z)), td(num(r.health)), td(r.ping + ' ms'), td(r.gamemode)])));
  if (!body.firstChild) body.append(h('tr', null, [h('td', { colspan: '8', class: 'muted', text: 'No positions recorded' })]));
}

function act(path, body, reply) {
  if (!selected) return;
  body.uuid = selected;
  api('/admin/' + path, 'POST', body).then(r => say('detailMsg', reply(r), true)).catch(fail('detailMsg'));
}

$('actTp').onclick = () => act('teleport-to-player', {}, r => r.message);
$('actFreeze').onclick = () => act('freeze', {}, r => r.frozen ? 'Player is now frozen' : 'Player is no longer frozen');
$('actMsg').onclick = () => {
  const text = $('actText').value.trim();
  if (!text) return say('detailMsg', 'Type a message first');
  act('send-message', { message: text }, r => { $('actText').value = ''; return r.message; });
};
$('actShow').onclick = () => {
  const p = players[selected];
  if (!p || !cfg) return;
  if ($('worldSel').value !== p.world) $('worldSel').value = p.world;
  showTab('map');
  setWorld(p.world, p);
};
$('invBtn').onclick = () => loadInventory('inventory');
$('enderBtn').onclick = () => loadInventory('enderchest');
$('playersReload').onclick = loadPlayers;

function loadInventory(kind) {
  const id = selected;
  if (!id) return;
  api('/players/' + id + '/' + kind).then(inv => { if (selected === id) drawInventory(kind, inv); }).catch(fail('detailMsg'));
}

function drawInventory(kind, inv) {
  const box = $('invBox');
  box.textContent = '';
  if (kind === 'enderchest') {
    box.append(h('h4', { text: 'Ender chest' }), slotGrid(inv.enderChest));
  } else {
    const offhand = Object.assign({ slot: 'off hand' }, inv.offhand);
    box.append(h('h4', { text: 'Armour and off hand' }), slotGrid((inv.armor || []).concat([offhand])),
      h('h4', { text: 'Main' }), slotGrid(inv.main), h('h4', { text: 'Hotbar' }), slotGrid(inv.hotbar));
  }
  box.append(h('p', { class: 'muted', text: 'Captured ' + time(inv.capturedAt) }));
}

const slotGrid = items => h('div', { class: 'slots' }, (items || []).map(slotEl));

function slotEl(it) {
  it = it || { type: 'AIR', amount: 0 };
  const empty = !it.type || it.type === 'AIR';
  const name = it.displayName || String(it.type || '').toLowerCase().replace(/_/g, ' ');
  const tip = [it.slot ? it.slot + ':' : null, empty ? 'empty' : name + ' x' + it.amount];
  if (it.displayName) tip.push(it.type);
  if (it.durability) tip.push('Damage ' + it.durability);
  Object.keys(it.enchantments || {}).forEach(k => tip.push(k + ' ' + it.enchantments[k]));
  (it.lore || []).forEach(l => tip.push(l));
  if (it.customModelData != null) tip.push('Model data ' + it.customModelData);
  const cls = 'slot' + (empty ? ' empty' : '') + (it.enchantments ? ' ench' : '');
  return h('div', { class: cls, title: tip.filter(Boolean).join('\n') }, [
    it.slot ? h('small', { text: it.slot }) : null,
    empty ? null : h('span', { text: name }),
    empty ? null : h('b', { text: String(it.amount) })
  ]);
}

// ── Alerts, audit log, server ───────────────────────────────────────────

function loadAlerts() {
  say('alertsMsg', '');
  api('/anticheat/alerts').then(list => {
    alerts = (list || []).sort((a, b) => b.timestamp - a.timestamp);
    alertsLoaded = true;
    drawAlerts();
  }).catch(fail('alertsMsg'));
}

function drawAlerts() {
  const body = $('alertsBody');
  body.textContent = '';
  alerts.forEach(a => body.append(h('tr', { class: 'sev-' + a.severity }, [td(time(a.timestamp)), td(a.player), td(a.provider),
    td(a.check), td(a.severity), td(num(a.vl)), td(a.world), td(pos(a)), td(a.meta || '')])));
}

function addAlert(a) {
  alerts.unshift(a);
  alerts.length = Math.min(alerts.length, 500);
  if (currentTab === 'alerts') drawAlerts();
  else { unseenAlerts++; alertBadge(); }
}

function alertBadge() {
  document.querySelector('#tabs [data-tab=alerts]').textContent = 'Alerts' + (unseenAlerts ? ' (' + unseenAlerts + ')' : '');
}

function loadAudit() {
  say('auditMsg', '');
  api('/audit').then(list => {
    auditLoaded = true;
    const body = $('auditBody');
    body.textContent = '';
    (list || []).forEach(e => body.append(h('tr', null, [td(time(e.timestamp)), td(e.username), td(e.action),
      td(e.target), td(e.metadata)])));
  }).catch(fail('auditMsg'));
}

function loadServer() {
  say('serverMsg', '');
  [['/status', 'statusTable'], ['/render/status', 'renderTable'], ['/performance', 'perfTable']].forEach(c => {
    api(c[0]).then(d => kvTable($(c[1]), d)).catch(fail('serverMsg'));
  });
}

$('alertsReload').onclick = loadAlerts;
$('auditReload').onclick = loadAudit;
$('serverReload').onclick = loadServer;

// ── WebSocket ───────────────────────────────────────────────────────────

function connectWs() {
  closeWs();
  if (!token) return;
  const url = (location.protocol === 'https:' ? 'wss:' : 'ws:') + '//' + location.host + '/ws?token=' + encodeURIComponent(token);
  const sock = ws = new WebSocket(url);
  sock.onopen = () => {
    $('wsState').textContent = 'live';
    if (map.world) wsSend({ type: 'subscribe_world', world: map.world });
    if (wsWasOpen) loadPlayers();   // catch up on what was missed while disconnected
    wsWasOpen = true;
  };
  sock.onmessage = ev => {
    let msg;
    try { msg = JSON.parse(ev.data); } catch (e) { return; }
    onWsMessage(msg);
  };
  sock.onclose = () => {
    if (ws !== sock) return;
    ws = null;
    $('wsState').textContent = 'offline';
    if (token) wsRetry = setTimeout(connectWs, 5000);
  };
}

function closeWs() {
  clearTimeout(wsRetry);
  const s = ws;
  ws = null;
  if (s) s.close();
}

function wsSend(msg) {
  if (ws && ws.readyState === WebSocket.OPEN) ws.send(JSON.stringify(msg));
}

setInterval(() => wsSend({ type: 'ping' }), 30000);

function onWsMessage(m) {
  const d = m.data;
  if (m.type === 'player_join') {
    players[d.uuid] = d;
    livePlayers();
  } else if (m.type === 'player_quit') {
    delete players[d.uuid];
    if (selected === d.uuid) say('detailMsg', d.name + ' left the server');
    livePlayers();
  } else if (m.type === 'player_delta_batch') {
    (m.players || []).forEach(e => {
      if (e.full) { delete e.full; players[e.uuid] = e; }
      else players[e.uuid] = Object.assign(players[e.uuid] || { name: e.uuid }, e);
    });
    livePlayers();
  } else if (m.type === 'tile_dirty') {
    tileDirty(d);
  } else if (m.type === 'anticheat_alert') {
    addAlert(d);
  } else if (m.type === 'error') {
    $('wsState').textContent = String(d);
    if (d === 'Unauthorized') api('/auth/me').catch(() => null);   // a 401 here returns to the login form
  }
}

// ── Start ───────────────────────────────────────────────────────────────

if (token) startSession(); else show('login', true);
