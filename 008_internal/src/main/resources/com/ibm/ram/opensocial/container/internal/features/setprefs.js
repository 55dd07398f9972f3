/*
 * setprefs: gadgets.Prefs.set changes preferences for as long as the gadget's page is shown.
 */
gadgets.Prefs.prototype.set = function(name, value) {
	var parameters = gadgets.util.getUrlParameters();
	for (var i = 0; i < arguments.length; i += 2) {
		parameters['up_' + arguments[i]] = String(arguments[i + 1]);
	}
};
gadgets.Prefs.prototype.setArray = function(name, values) {
	this.set(name, values.join('|'));
};
