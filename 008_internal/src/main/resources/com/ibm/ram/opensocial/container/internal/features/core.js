/*
 * core: the gadgets namespace with gadgets.util, gadgets.json, gadgets.Prefs (user preferences and
 * messages) and gadgets.io.makeRequest. The page of a gadget sets the messages and the default
 * preferences; the preferences the user set come as up_<name> parameters of the page's URL.
 */
var gadgets = gadgets || {};

(function() {
	/* this script's URL is <context>/social/gadgetJavascript/...; the container's servlets are next to it */
	var scripts = document.getElementsByTagName('script');
	var src = scripts[scripts.length - 1].src;
	var social = src.substring(0, src.indexOf('/gadgetJavascript/') + 1);
	var parameters = null;
	var onLoadHandlers = [];
	var messages = {};
	var defaults = {};

	function decode(text) {
		return decodeURIComponent(text.replace(/\+/g, ' '));
	}

	gadgets.util = {
		getUrlParameters: function() {
			if (parameters === null) {
				parameters = {};
				var pairs = window.location.search.substring(1).split('&');
				for (var i = 0; i < pairs.length; i++) {
					var equals = pairs[i].indexOf('=');
					if (equals > 0) {
						parameters[decode(pairs[i].substring(0, equals))] = decode(pairs[i].substring(equals + 1));
					}
				}
			}
			return parameters;
		},
		registerOnLoadHandler: function(handler) {
			onLoadHandlers.push(handler);
		},
		runOnLoadHandlers: function() {
			for (var i = 0; i < onLoadHandlers.length; i++) {
				onLoadHandlers[i]();
			}
		},
		escapeString: function(text) {
			return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
					.replace(/"/g, '&quot;').replace(/'/g, '&#39;');
		}
	};

	gadgets.json = {
		parse: function(text) {
			return JSON.parse(text);
		},
		stringify: function(value) {
			return JSON.stringify(value);
		}
	};

	gadgets.Prefs = function() {
	};
	gadgets.Prefs.setMessages_ = function(values) {
		messages = values;
	};
	gadgets.Prefs.setDefaultPrefs_ = function(values) {
		defaults = values;
	};
	gadgets.Prefs.prototype.getString = function(name) {
		var value = gadgets.util.getUrlParameters()['up_' + name];
		if (value === undefined) {
			value = defaults[name];
		}
		return value === undefined || value === null ? '' : String(value);
	};
	gadgets.Prefs.prototype.getInt = function(name) {
		return parseInt(this.getString(name), 10) || 0;
	};
	gadgets.Prefs.prototype.getFloat = function(name) {
		return parseFloat(this.getString(name)) || 0;
	};
	gadgets.Prefs.prototype.getBool = function(name) {
		var value = this.getString(name);
		return value === 'true' || !!parseInt(value, 10);
	};
	gadgets.Prefs.prototype.getArray = function(name) {
		var value = this.getString(name);
		return value === '' ? [] : value.split('|');
	};
	gadgets.Prefs.prototype.getMsg = function(name) {
		return messages[name] || '';
	};
	gadgets.Prefs.prototype.getLang = function() {
		return gadgets.util.getUrlParameters().lang || 'all';
	};
	gadgets.Prefs.prototype.getCountry = function() {
		return gadgets.util.getUrlParameters().country || 'ALL';
	};
	gadgets.Prefs.prototype.getModuleId = function() {
		return 0;
	};

	gadgets.io = {
		RequestParameters: {
			METHOD: 'METHOD',
			CONTENT_TYPE: 'CONTENT_TYPE',
			POST_DATA: 'POST_DATA',
			HEADERS: 'HEADERS',
			AUTHORIZATION: 'AUTHORIZATION'
		},
		MethodType: { GET: 'GET', POST: 'POST', PUT: 'PUT', DELETE: 'DELETE', HEAD: 'HEAD' },
		ContentType: { TEXT: 'TEXT', DOM: 'DOM', JSON: 'JSON' },
		AuthorizationType: { NONE: 'NONE', SIGNED: 'SIGNED', OAUTH: 'OAUTH' },

		/* set by the OAuth callback page (oauthcallback.html) and sent with the next request */
		oauthReceivedCallbackUrl_: null,

		encodeValues: function(fields) {
			var parts = [];
			for (var name in fields) {
				if (fields.hasOwnProperty(name) && fields[name] !== undefined && fields[name] !== null) {
					parts.push(encodeURIComponent(name) + '=' + encodeURIComponent(fields[name]));
				}
			}
			return parts.join('&');
		},

		/*
		 * Asks the container to make the request. The callback gets {data, text, rc, headers, errors}
		 * and, when OAuth access is needed or failed, oauthApprovalUrl or oauthErrorText.
		 */
		makeRequest: function(url, callback, opt_params) {
			var params = opt_params || {};
			var fields = {
				url: url,
				httpMethod: params.METHOD || 'GET',
				headers: gadgets.io.encodeValues(params.HEADERS || {}),
				postData: params.POST_DATA,
				authz: (params.AUTHORIZATION || 'NONE').toLowerCase(),
				st: gadgets.util.getUrlParameters().st
			};
			if (gadgets.io.oauthReceivedCallbackUrl_) {
				fields.OAUTH_RECEIVED_CALLBACK = encodeURIComponent(gadgets.io.oauthReceivedCallbackUrl_);
				gadgets.io.oauthReceivedCallbackUrl_ = null;
			}
			var xhr = new XMLHttpRequest();
			xhr.open('POST', social + 'makeRequest', true);
			xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
			xhr.onreadystatechange = function() {
				if (xhr.readyState !== 4) {
					return;
				}
				var result = { data: null, text: null, rc: xhr.status, headers: {}, errors: [] };
				if (xhr.status !== 200) {
					result.errors.push(String(xhr.status));
					callback(result);
					return;
				}
				/* the answer starts with a guard against being run as a script */
				var wrapped = JSON.parse(xhr.responseText.substring(xhr.responseText.indexOf('{')));
				var answer = {};
				for (var key in wrapped) {
					answer = wrapped[key];
					break;
				}
				result.rc = answer.rc;
				result.text = answer.body === undefined ? null : answer.body;
				result.headers = answer.headers || {};
				if (answer.oauthApprovalUrl) {
					result.oauthApprovalUrl = answer.oauthApprovalUrl;
				}
				if (answer.oauthErrorText) {
					result.oauthErrorText = answer.oauthErrorText;
				}
				if (result.rc >= 200 && result.rc < 300 && result.text !== null) {
					try {
						if (params.CONTENT_TYPE === 'JSON') {
							result.data = JSON.parse(result.text);
						} else if (params.CONTENT_TYPE === 'DOM') {
							result.data = new DOMParser().parseFromString(result.text, 'text/xml');
						} else {
							result.data = result.text;
						}
					} catch (e) {
						result.errors.push('The answer could not be read: ' + e);
					}
				} else if (!result.oauthApprovalUrl) {
					result.errors.push(String(result.rc));
				}
				callback(result);
			};
			xhr.send(gadgets.io.encodeValues(fields));
		}
	};
})();
