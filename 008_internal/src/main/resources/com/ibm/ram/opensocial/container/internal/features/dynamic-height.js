/*
 * dynamic-height: gadgets.window.adjustHeight sets the height of the frame the gadget is shown in
 * (the container's page is on the same server, so the frame can be reached).
 */
gadgets.window = gadgets.window || {};
gadgets.window.adjustHeight = function(opt_height) {
	var frame = window.frameElement;
	if (frame) {
		var height = opt_height || document.documentElement.scrollHeight;
		frame.style.height = height + 'px';
	}
};
