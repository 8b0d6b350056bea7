// The runtime of the pages BANano builds: the helpers the generated JavaScript calls that no
// browser has. Umbrella JS (u) and the libraries the app needs are loaded before it.

// counters of the layout loaders: _BANUnique in debug builds, _BU in release builds
var _BANUnique=0;
var _BU=0;

// the last match of BANanoRegEx Exec/ExecAll: the module script of old-browser builds declares no names
var _foundRES;

// the generated MQTT code names Paho.MQTT.Client and Paho.MQTT.Message; paho-mqtt 1.1 has them on Paho
if (typeof Paho !== 'undefined' && !Paho.MQTT) Paho.MQTT = Paho;

//---- Umbrella plug-ins of BANanoElement ----
// Siblings, Parent, Children, Closest, Find, Filter and Not give an array of elements
u.prototype.toU = function() { return this.nodes.map(function(n) { return u(n); }); };
u.prototype.bananofirst = function() { return u(this.first()); };
u.prototype.bananolast = function() { return u(this.last()); };
u.prototype.hasAttr = function(name) { return !!this.first() && this.first().hasAttribute(name); };
// SetStyle(json) sets the properties on every node, GetStyle(name) reads the first node's
u.prototype.css = function(p) {
	if (typeof p === 'string') return this.first() ? getComputedStyle(this.first())[p] : '';
	return this.each(function(n) { for (var k in p) n.style[k] = p[k]; });
};
// SetValue(v) / GetValue of form elements
u.prototype.value = function(v) {
	if (arguments.length === 0) return this.first() ? this.first().value : '';
	return this.each(function(n) { n.value = v; });
};

//---- B4J keywords ----
// Sleep(ms): the generated code awaits it
function sleep(ms) { return new Promise(function(r) { setTimeout(r, ms); }); }

// NumberFormat(n, minInt, maxFrac) is emitted as BANano_nf(BANano_r(n, maxFrac), minInt) and
// NumberFormat2(n, minInt, maxFrac, minFrac, grouping) as
// BANano_nf2(BANano_r2f(n, maxFrac, minFrac), minInt, grouping). As B4J (Java's DecimalFormat):
// the exact value is rounded half to even, "," groups thousands, with minInt 0 no lone 0 comes
// before the point (NumberFormat(0.5, 0, 1) is ".5").
function banano_round(n, f) {
	var a = Math.abs(n), s = a.toFixed(f), x = a.toFixed(100), t = x.slice(0, x.indexOf('.') + (f ? f + 1 : 0));
	// exactly half way: the even neighbour
	if (x.slice(t.length + (f ? 0 : 1)).replace(/0+$/, '') === '5' && t.slice(-1) % 2 === 0) s = t;
	return (n < 0 && /[1-9]/.test(s) ? '-' : '') + s;
}
function BANano_r(n, maxFrac) { return Number(banano_round(n, maxFrac)); }
function BANano_r2f(n, maxFrac, minFrac) {
	var s = banano_round(n, maxFrac);
	for (var i = maxFrac; i > minFrac && s.slice(-1) === '0'; i--) s = s.slice(0, -1);
	return s.replace(/\.$/, '');
}
function BANano_nf2(n, minInt, grouping) {
	var m = /^(-?)(\d*)(\.\d+)?$/.exec(String(n));
	if (!m) return String(n);
	var i = m[2].replace(/^0+/, '');
	while (i.length < minInt) i = '0' + i;
	if (grouping) i = i.replace(/\B(?=(\d{3})+$)/g, ',');
	return m[1] + (i || m[3] ? i + (m[3] || '') : '0');
}
function BANano_nf(n, minInt) { return BANano_nf2(n, minInt, true); }

// BytesToString and String.GetBytes: UTF-8, bytes signed as B4J's
function banano_bytesToString(bytes) { return new TextDecoder().decode(Uint8Array.from(bytes, function(b) { return b & 255; })); }
String.prototype.getBytes = function() { return Array.from(new TextEncoder().encode(this), function(b) { return b << 24 >> 24; }); };
String.prototype.contains = function(s) { return this.indexOf(s) !== -1; };
String.prototype.equalsIgnoreCase = function(s) { return s != null && this.toLowerCase() === String(s).toLowerCase(); };

// Map.GetKeyAt / GetValueAt
function banano_getB4JKeyAt(m, i) { return Object.keys(m)[i]; }
function banano_getB4JValueAt(m, i) { return m[Object.keys(m)[i]]; }

// BANanoPromise.CallSub: a promise the called sub gets as _BANp and settles with resolve/reject
function BANanoPromise() {
	var a, b, p = new Promise(function(res, rej) { a = res; b = rej; });
	p.resolve = a;
	p.reject = b;
	return p;
}

//---- StringBuilder ----
// Remove(start, end) deletes [start, end); Append and Insert return the builder
function StringBuilder() { this.s = ''; }
StringBuilder.prototype = {
	init: function() { this.s = ''; },
	append: function(x) { this.s += x; return this; },
	insert: function(i, x) { this.s = this.s.slice(0, i) + x + this.s.slice(i); return this; },
	remove: function(a, b) { this.s = this.s.slice(0, a) + this.s.slice(b); return this; },
	length: function() { return this.s.length; },
	toString: function() { return this.s; }
};

//---- DateTime ----
// Ticks are milliseconds since 1970. The zone is the browser's unless SetTimeZone fixed an offset
// in hours. DateFormat and TimeFormat are Java SimpleDateFormat patterns.
function banano_pad(v, n) { v = String(v); while (v.length < n) v = '0' + v; return v; }
var DateTime = {
	df: 'MM/dd/yyyy', tf: 'HH:mm:ss', tz: null,
	Months: ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September', 'October', 'November', 'December'],
	Days: ['Sunday', 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday'],
	TicksPerSecond: function() { return 1000; },
	TicksPerMinute: function() { return 60000; },
	TicksPerHour: function() { return 3600000; },
	TicksPerDay: function() { return 86400000; },
	Now: function() { return Date.now(); },
	SetTimeZone: function(h) { this.tz = h; },
	TimeZoneOffset: function() { return this.GetTimeZoneOffsetAt(Date.now()); },
	GetTimeZoneOffsetAt: function(t) { return this.tz !== null ? this.tz : -new Date(t).getTimezoneOffset() / 60; },
	GetDateFormat: function() { return this.df; },
	SetDateFormat: function(p) { this.df = p; },
	GetTimeFormat: function() { return this.tf; },
	SetTimeFormat: function(p) { this.tf = p; },
	// a Date whose UTC fields are those of t in the zone
	f: function(t) { return new Date(t + this.GetTimeZoneOffsetAt(t) * 3600000); },
	// the ticks of the given fields in the zone (month 0-11; overflowing fields carry over)
	mk: function(y, M, d, H, m, s, S) {
		var x = new Date(0);
		if (this.tz === null) { x.setFullYear(y, M, d); x.setHours(H, m, s, S); return x.getTime(); }
		x.setUTCFullYear(y, M, d); x.setUTCHours(H, m, s, S);
		return x.getTime() - this.tz * 3600000;
	},
	dim: function(y, M) { return new Date(new Date(0).setUTCFullYear(y, M + 1, 0)).getUTCDate(); },
	GetYear: function(t) { return this.f(t).getUTCFullYear(); },
	GetMonth: function(t) { return this.f(t).getUTCMonth() + 1; },
	GetDayOfMonth: function(t) { return this.f(t).getUTCDate(); },
	// 1 = Sunday
	GetDayOfWeek: function(t) { return this.f(t).getUTCDay() + 1; },
	GetDayOfYear: function(t) { var x = this.f(t); return Math.floor((x - new Date(0).setUTCFullYear(x.getUTCFullYear(), 0, 1)) / 864e5) + 1; },
	GetHour: function(t) { return this.f(t).getUTCHours(); },
	GetMinute: function(t) { return this.f(t).getUTCMinutes(); },
	GetSecond: function(t) { return this.f(t).getUTCSeconds(); },
	// as Java's Calendar.add of years, then months, then days: the day is cut to the month's last
	Add: function(t, years, months, days) {
		var x = this.f(t), y = x.getUTCFullYear() + years, M = x.getUTCMonth() + months, d = Math.min(x.getUTCDate(), this.dim(y, x.getUTCMonth()));
		y += Math.floor(M / 12);
		M -= Math.floor(M / 12) * 12;
		return this.mk(y, M, Math.min(d, this.dim(y, M)) + days, x.getUTCHours(), x.getUTCMinutes(), x.getUTCSeconds(), x.getUTCMilliseconds());
	},
	Date: function(t) { return this.format(t, this.df); },
	Time: function(t) { return this.format(t, this.tf); },
	DateParse: function(s) { return this.parse(s, this.df, false); },
	// the time on today's date
	TimeParse: function(s) { return this.parse(s, this.tf, true); },
	zone: function(t, colon) {
		var o = Math.round(this.GetTimeZoneOffsetAt(t) * 60), a = Math.abs(o);
		return (o < 0 ? '-' : '+') + banano_pad(Math.floor(a / 60), 2) + colon + banano_pad(a % 60, 2);
	},
	format: function(t, p) {
		var me = this, x = this.f(t);
		return p.replace(/'([^']*)'|([a-zA-Z])\2*/g, function(w, lit, c) {
			if (lit !== undefined) return lit || "'";
			var n = w.length, h = x.getUTCHours();
			switch (c) {
				case 'y': return n === 2 ? banano_pad(x.getUTCFullYear() % 100, 2) : banano_pad(x.getUTCFullYear(), n);
				case 'M': return n > 3 ? me.Months[x.getUTCMonth()] : n === 3 ? me.Months[x.getUTCMonth()].slice(0, 3) : banano_pad(x.getUTCMonth() + 1, n);
				case 'd': return banano_pad(x.getUTCDate(), n);
				case 'D': return banano_pad(me.GetDayOfYear(t), n);
				case 'E': return n > 3 ? me.Days[x.getUTCDay()] : me.Days[x.getUTCDay()].slice(0, 3);
				case 'H': return banano_pad(h, n);
				case 'h': return banano_pad(h % 12 || 12, n);
				case 'a': return h < 12 ? 'AM' : 'PM';
				case 'm': return banano_pad(x.getUTCMinutes(), n);
				case 's': return banano_pad(x.getUTCSeconds(), n);
				case 'S': return banano_pad(x.getUTCMilliseconds(), n);
				case 'Z': return me.zone(t, '');
				case 'z': return 'GMT' + me.zone(t, ':');
			}
			return w;
		});
	},
	// as SimpleDateFormat.parse: text after the pattern is ignored, a mismatch throws
	parse: function(s, p, today) {
		var me = this, keys = [], v = {};
		var re = p.replace(/'([^']*)'|([a-zA-Z])\2*|[^'a-zA-Z]+/g, function(w, lit, c) {
			if (!c) return (lit === undefined ? w : lit || "'").replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
			keys.push(c === 'M' && w.length > 2 ? 'N' : c === 'y' && w.length === 2 ? 'Y' : c);
			if (c === 'M' && w.length > 2 || c === 'E') return '([A-Za-z]+)';
			if (c === 'a') return '([AaPp][Mm])';
			if (c === 'Z' || c === 'z') return (c === 'z' ? 'GMT' : '') + '([-+]\\d\\d):?(\\d\\d)';
			return '(\\d{1,' + (c === 'y' ? (w.length === 2 ? 2 : 4) : c === 'S' || c === 'D' ? 3 : 2) + '})';
		});
		var m = new RegExp('^' + re, 'i').exec(s), g = 1;
		if (!m) throw new Error('Unparseable date: "' + s + '"');
		keys.forEach(function(k) {
			v[k] = m[g++];
			if (k === 'Z' || k === 'z') v.o = Number(v[k]) * 60 + (v[k][0] === '-' ? -1 : 1) * m[g++];
		});
		var x = this.f(today ? Date.now() : -this.GetTimeZoneOffsetAt(0) * 3600000);
		var y = v.y !== undefined ? Number(v.y) : x.getUTCFullYear(), M = x.getUTCMonth(), H = Number(v.H || 0);
		// two-digit years fall within 80 years before and 20 after now
		if (v.Y !== undefined) { var c = new Date().getFullYear() - 80; y = Number(v.Y) + c - c % 100; if (y < c) y += 100; }
		if (v.M !== undefined) M = v.M - 1;
		if (v.N !== undefined) M = this.Months.findIndex(function(n) { return n.toLowerCase().indexOf(v.N.toLowerCase().slice(0, 3)) === 0; });
		if (v.h !== undefined) H = v.h % 12;
		if (v.a !== undefined && /p/i.test(v.a)) H += 12;
		var d = v.d !== undefined ? Number(v.d) : x.getUTCDate();
		if (v.D !== undefined) { M = 0; d = Number(v.D); }
		var t = this.mk(y, M, d, H, Number(v.m || 0), Number(v.s || 0), Number(v.S || 0));
		// a zone in the text counts instead of the current one
		return v.o === undefined ? t : t + (this.GetTimeZoneOffsetAt(t) * 60 - v.o) * 60000;
	}
};

//---- BANanoSQL on AlaSQL: IndexedDB databases ----
// OpenWait: create the database if it does not exist, attach it and use it
async function BananoSQLOpen(db) {
	await alasql.promise('CREATE INDEXEDDB DATABASE IF NOT EXISTS ' + db + ';');
	await banano_sqluse(db);
}
async function banano_sqluse(db) {
	if (!alasql.databases[db]) await alasql.promise('ATTACH INDEXEDDB DATABASE ' + db + ';');
	alasql.use(db);
}
// ExecuteWait: the rows of a SELECT, else the number of rows changed; args "" or null is none
async function BananoSQLRunExecute(sql, args, db) {
	await banano_sqluse(db);
	return args == null || args === '' ? alasql.promise(sql) : alasql.promise(sql, args);
}
// DropDatabaseWait
async function BananoSQLDrop(db) {
	if (alasql.databases[db]) await alasql.promise('DETACH DATABASE ' + db + ';');
	await alasql.promise('DROP INDEXEDDB DATABASE ' + db + ';');
}

//---- BANanoWebSocket: the B4J server's protocol ----
// The server sends {etype, prop, value}; the page sends {type: "event", event, params} and
// {type: "data", data}. Reconnect keeps the connection up (ReconnectingWebSocket); the socket is
// window.bananoWS, which RunFunction uses.
function MakeSocket(url, reconnect, protocols) {
	var s = reconnect ? new ReconnectingWebSocket(url, protocols) : new WebSocket(url, protocols);
	s.IsReconnect = false;
	if (!reconnect) s.reconnectAttempts = 0;
	s.addEventListener('open', function(e) { s.IsReconnect = !!e.isReconnect; });
	window.bananoWS = s;
	return s;
}
function IsJson(s) {
	try { var o = JSON.parse(s); return o !== null && typeof o === 'object'; } catch (e) { return false; }
}
// the server calls a sub of the page (names are lower case in JavaScript)
function b4j_runFunction(target, name, params) { return target[String(name).toLowerCase()].apply(target, params || []); }
// the server evaluates a script with its parameters as arguments
function b4j_eval(params, script) { return new Function(script).apply(null, params || []); }
// the reply to a ...WithResult call, once the value is there
function b4j_sendData(socket, value) {
	Promise.resolve(value).then(function(v) { socket.send(JSON.stringify({type: 'data', data: v})); });
}
function b4j_raiseEvent(socket, event, params) { socket.send(JSON.stringify({type: 'event', event: event, params: params})); }
// RunFunction raises the event on the server; WithResult gives a promise of the server's next message
function WSRunFunction(name, params) { b4j_raiseEvent(window.bananoWS, name, params); }
function WSRunFunctionWithResult(name, params) {
	return new Promise(function(resolve) {
		window.bananoWS.addEventListener('message', function f(e) {
			window.bananoWS.removeEventListener('message', f);
			resolve(IsJson(e.data) ? JSON.parse(e.data) : e.data);
		});
		WSRunFunction(name, params);
	});
}

//---- BANanoRouter ----
// a route's HTML replaces the page's body; the route sets window.onload after the await, which
// is then called as a page load would
async function BANLoadHTML(url) {
	var html = await (await fetch(url)).text();
	document.body.innerHTML = new DOMParser().parseFromString(html, 'text/html').body.innerHTML;
	setTimeout(function() { if (typeof window.onload === 'function') window.onload(new Event('load')); }, 0);
}
// the BANanoElement / JQueryElement globals of a route class: the element of that id
function BANAAEU(id, instance) { return u('#' + id); }
function BANAAE(id, instance) { return $('#' + id); }

//---- layouts ----
// A view of a layout is created as the designer creates a custom view: a base element with the
// view's name as id goes into the parent (the loaders find the parents of nested views by it),
// the class is initialised with the callback and event name, and DesignerCreateView builds the
// view in the base from the designer's properties.
function BANC(cls,callback,id,eventName,parent,props) {
	var v=new cls(), base=u('<div>').attr('id',id);
	parent.append(base);
	v.initialize(callback,eventName);
	v.designercreateview(base,props);
	return v;
}
// run a LoadLayout(Append) loader on the element the chain selected
u.prototype.BANll=function(loader) {
	loader(this);
	return this;
};
// run a LoadLayoutArray loader: it returns the number that makes the ids of this copy unique
u.prototype.BANlla=function(loader,empty) {
	return loader(this,empty);
};
