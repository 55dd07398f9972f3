/*
 * oauthpopup: gadgets.oauth.Popup opens the page where the user grants a gadget OAuth access, and
 * calls back when that window is closed (the callback page, oauthcallback.html, closes it).
 */
gadgets.oauth = gadgets.oauth || {};
gadgets.oauth.Popup = function(destination, windowOptions, openCallback, closeCallback) {
	this.destination_ = destination;
	this.windowOptions_ = windowOptions;
	this.openCallback_ = openCallback;
	this.closeCallback_ = closeCallback;
	this.win_ = null;
};
gadgets.oauth.Popup.prototype.createOpenerOnClick = function() {
	var popup = this;
	return function() {
		popup.win_ = window.open(popup.destination_, '_blank', popup.windowOptions_);
		if (popup.win_) {
			if (popup.openCallback_) {
				popup.openCallback_();
			}
			var timer = window.setInterval(function() {
				if (popup.win_.closed) {
					window.clearInterval(timer);
					popup.win_ = null;
					if (popup.closeCallback_) {
						popup.closeCallback_();
					}
				}
			}, 100);
		}
		return false;
	};
};
gadgets.oauth.Popup.prototype.createApprovedOnClick = function() {
	var popup = this;
	return function() {
		if (popup.win_) {
			popup.win_.close();
		}
		return false;
	};
};
