/*
 * views: the view the gadget is shown in (the view parameter of its page).
 */
gadgets.views = gadgets.views || {};
gadgets.views.View = function(name) {
	this.name_ = name;
};
gadgets.views.View.prototype.getName = function() {
	return this.name_;
};
gadgets.views.getCurrentView = function() {
	return new gadgets.views.View(gadgets.util.getUrlParameters().view || 'default');
};
gadgets.views.getParams = function() {
	var params = gadgets.util.getUrlParameters()['view-params'];
	return params ? JSON.parse(params) : {};
};
