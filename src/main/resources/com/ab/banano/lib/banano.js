// The runtime of the pages BANano builds: the helpers the generated JavaScript calls that no
// browser has. Umbrella JS (u) is loaded before it.

// counters of the layout loaders: _BANUnique in debug builds, _BU in release builds
var _BANUnique=0;
var _BU=0;
