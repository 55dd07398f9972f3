/*
 * Stand-in for the script of the IBM JSF widget library (the hx: components), which cannot be
 * had. hx.behavior hooks an hx:behavior's actions to an element's event; hx.rowSelect keeps the
 * hidden field of an hx:inputRowSelect in step with its check box. Loading it twice is harmless.
 */
var hx = window.hx || {};
window.hx = hx;

hx.element = function(id) {
	return id ? (document.getElementById(id) || document.getElementsByName(id)[0]) : null;
};

hx.isKey = function(event, key) {
	var name = (event.key || '').toUpperCase();
	key = key.toUpperCase();
	return name === key || (key === 'ENTER' && (event.keyCode === 13 || event.which === 13));
};

/*
 * Hooks the actions (";"-separated) and their targets (client ids) to the element's event. The
 * script comes just before the element, so while the page loads it waits for the element.
 */
hx.behavior = function(id, event, key, actions, targets, fn) {
	var element = hx.element(id);
	if (!element) {
		if (document.readyState === 'loading') {
			document.addEventListener('DOMContentLoaded', function() {
				hx.hook(hx.element(id), event, key, actions, targets, fn);
			});
		} else {
			setTimeout(function() {
				hx.hook(hx.element(id), event, key, actions, targets, fn);
			}, 0);
		}
		return;
	}
	hx.hook(element, event, key, actions, targets, fn);
};

hx.hook = function(element, event, key, actions, targets, fn) {
	if (!element) {
		return;
	}
	var list = actions ? actions.split(';') : [];
	element.addEventListener(event.replace(/^on/, ''), function(e) {
		if (key) {
			if (!hx.isKey(e, key)) {
				return;
			}
			e.preventDefault();
		}
		if (fn) {
			fn.call(element, e);
		}
		for (var i = 0; i < list.length; i++) {
			if (list[i] === 'stop') {
				e.preventDefault();
				e.stopPropagation();
			}
		}
		hx.run(element, e, list, targets, 0);
	});
};

/* Runs the actions from index i on; after a "get" the rest wait for the ajax answer. */
hx.run = function(element, e, list, targets, i) {
	for (; i < list.length; i++) {
		var action = list[i], target = targets[i], node = hx.element(target);
		if (action === 'show' && node) {
			node.style.display = 'block';
		} else if (action === 'hide' && node) {
			node.style.display = 'none';
		} else if (action === 'click' && node) {
			node.click();
		} else if (action === 'get' && target) {
			var next = i + 1;
			jsf.ajax.request(element, e, {
				execute: '@form',
				render: target,
				onevent: function(data) {
					if (data.status === 'success') {
						hx.run(element, null, list, targets, next);
					}
				}
			});
			return;
		}
	}
};

/* The check box of a row (the name is its client id) and its hidden field id + "__hidden_sel". */
hx.rowSelect = function(id, group, selectOne, srcSelected, srcUnselected) {
	var box = document.getElementsByName(id)[0];
	if (!box || box.hxGroup) {
		return;
	}
	box.hxGroup = group;
	box.setAttribute('data-hxgroup', group);
	if (srcSelected && srcUnselected) {
		var image = document.createElement('img');
		image.style.cursor = 'pointer';
		image.onclick = function() {
			box.click();
		};
		box.hxImage = image;
		box.hxSrc = [srcUnselected, srcSelected];
		box.style.display = 'none';
		box.parentNode.insertBefore(image, box.nextSibling);
	}
	var sync = function(b) {
		var hidden = document.getElementById(b.name + '__hidden_sel');
		if (hidden) {
			hidden.value = b.checked ? 'true' : 'false';
		}
		if (b.hxImage) {
			b.hxImage.src = b.hxSrc[b.checked ? 1 : 0];
		}
	};
	box.addEventListener('click', function() {
		if (selectOne && box.checked) {
			var boxes = document.querySelectorAll('input[data-hxgroup="' + group + '"]');
			for (var i = 0; i < boxes.length; i++) {
				if (boxes[i] !== box && boxes[i].checked) {
					boxes[i].checked = false;
					sync(boxes[i]);
				}
			}
		}
		sync(box);
	});
	sync(box);
};
