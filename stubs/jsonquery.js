// Stand-in for JsonQuery (jiren/JsonQuery), which no registry serves: the members the code BANano
// generates for a BANanoJSONQuery calls. JsonQuery(records) queries an array of objects.
// Criteria are objects whose keys are a field ('a.b' reads a nested one), equal to the value, or
// a field with an operator: 'age.$gt'. Operators: $eq $ne $gt $lt, $bt [low, high], $in and $ni
// [values], $li (a RegExp, or a text it contains whatever the case). where keeps the records
// matching all criteria of the object, or adds back those matching another object.
var JsonQuery = (function() {
	function get(r, path) {
		return String(path).split('.').reduce(function(o, k) { return o == null ? undefined : o[k]; }, r);
	}
	var ops = {
		$eq: function(a, b) { return a == b; },
		$ne: function(a, b) { return a != b; },
		$gt: function(a, b) { return a > b; },
		$lt: function(a, b) { return a < b; },
		$bt: function(a, b) { return a >= b[0] && a <= b[1]; },
		$in: function(a, b) { return b.indexOf(a) !== -1; },
		$ni: function(a, b) { return b.indexOf(a) === -1; },
		$li: function(a, b) { return b instanceof RegExp ? b.test(a) : String(a).toLowerCase().indexOf(String(b).toLowerCase()) !== -1; }
	};
	function match(r, c) {
		return Object.keys(c).every(function(k) {
			var i = k.lastIndexOf('.$');
			return i < 0 ? ops.$eq(get(r, k), c[k]) : ops[k.slice(i + 1)](get(r, k.slice(0, i)), c[k]);
		});
	}
	// src: the records queried, rows: the result so far (after groupBy an object of arrays)
	function Query(src, rows) { this.src = src; this.rows = rows; }
	Query.prototype = {
		where: function(c) { return new Query(this.src, this.rows.filter(function(r) { return match(r, c); })); },
		or: function(c) {
			var rows = this.rows;
			return new Query(this.src, this.src.filter(function(r) { return rows.indexOf(r) !== -1 || match(r, c); }));
		},
		select: function() {
			var f = Array.prototype.slice.call(arguments);
			return new Query(this.src, this.rows.map(function(r) {
				var o = {};
				f.forEach(function(k) { o[k] = get(r, k); });
				return o;
			}));
		},
		// {field: 'asc' | 'desc', ...}: the first field first
		order: function(c) {
			var keys = Object.keys(c);
			return new Query(this.src, this.rows.slice().sort(function(a, b) {
				for (var i = 0; i < keys.length; i++) {
					var x = get(a, keys[i]), y = get(b, keys[i]), d = String(c[keys[i]]).toLowerCase() === 'desc' ? -1 : 1;
					if (x < y) return -d;
					if (x > y) return d;
				}
				return 0;
			}));
		},
		offset: function(n) { return new Query(this.src, this.rows.slice(n)); },
		limit: function(n) { return new Query(this.src, this.rows.slice(0, n)); },
		// the first record of each value of the field
		uniq: function(f) {
			var seen = [];
			return new Query(this.src, this.rows.filter(function(r) {
				var v = get(r, f);
				return seen.indexOf(v) === -1 && seen.push(v);
			}));
		},
		pluck: function(f) { return this.rows.map(function(r) { return get(r, f); }); },
		// {value: [records with that value]}
		groupBy: function(f) {
			var g = {};
			this.rows.forEach(function(r) { var v = get(r, f); (g[v] = g[v] || []).push(r); });
			return new Query(this.src, g);
		},
		find: function(f, v) {
			for (var i = 0; i < this.rows.length; i++) if (ops.$eq(get(this.rows[i], f), v)) return this.rows[i];
		},
		toJQ: function() { return JsonQuery(this.rows); },
		get all() { return this.rows; },
		get count() { return Object.keys(this.rows).length; },
		get first() { return this.rows[Object.keys(this.rows)[0]]; },
		get last() { var k = Object.keys(this.rows); return this.rows[k[k.length - 1]]; }
	};
	return function(records) { return new Query(records, records); };
})();
