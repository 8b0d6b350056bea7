// The runtime of the pages BANano builds: the helpers the generated JavaScript calls that no
// browser has. Umbrella JS (u) is loaded before it.

// counters of the layout loaders: _BANUnique in debug builds, _BU in release builds
var _BANUnique=0;
var _BU=0;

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
