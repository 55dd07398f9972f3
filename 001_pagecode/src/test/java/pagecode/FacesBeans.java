package pagecode;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.application.NavigationHandler;
import javax.faces.application.StateManager;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.faces.el.MethodBinding;
import javax.faces.el.PropertyResolver;
import javax.faces.el.ValueBinding;
import javax.faces.el.VariableResolver;
import javax.faces.event.ActionListener;
import javax.faces.validator.Validator;

/**
 * The application of the faces requests of tests ({@link FacesRequest}), for page beans that reach
 * managed beans and scopes through value bindings: "#{name}" is the request's attribute of that name,
 * else the session's; "#{requestScope}" and "#{sessionScope}" are their attributes. It extends
 * Application itself, as the EL API the standard implementation needs is not on the class path; what
 * else an application does is not offered (null).
 */
public class FacesBeans extends Application {

	/**
	 * @return a value binding for a bean or a scope (see above)
	 */
	public ValueBinding createValueBinding(final String ref) {
		// The ref is taken as "#{name}": the first two characters and the last are cut, so
		// "#{currentUser}" gives "currentUser".
		final String name = ref.substring(2, ref.length() - 1);
		return new ValueBinding() {
			public Object getValue(FacesContext context) {
				Map<String, Object> request = context.getExternalContext().getRequestMap();
				Map<String, Object> session = context.getExternalContext().getSessionMap();
				// The two scope names are checked before any attribute, so an attribute named
				// "requestScope" or "sessionScope" can never be read through a binding.
				if (name.equals("requestScope")) { //$NON-NLS-1$
					return request;
				}
				if (name.equals("sessionScope")) { //$NON-NLS-1$
					return session;
				}
				// The request is asked with containsKey rather than by a null get, so a request
				// attribute set to null hides a session value of the same name.
				return request.containsKey(name) ? request.get(name) : session.get(name);
			}

			public void setValue(FacesContext context, Object value) {
				// A value is always set as a request attribute, even when getValue found it in the
				// session, so it lasts only for this request.
				context.getExternalContext().getRequestMap().put(name, value);
			}

			public boolean isReadOnly(FacesContext context) {
				return false;
			}

			public Class getType(FacesContext context) {
				Object value = getValue(context);
				// With no declared type, the type is that of the current value; a null or missing
				// value gives Object.class.
				return value == null ? Object.class : value.getClass();
			}
		};
	}

	/**
	 * The members below are only those Application requires: every getter answers null and every
	 * setter drops its argument.
	 */
	public ActionListener getActionListener() {
		return null;
	}

	public void setActionListener(ActionListener a0) {
	}

	public Locale getDefaultLocale() {
		return null;
	}

	public void setDefaultLocale(Locale a0) {
	}

	public String getDefaultRenderKitId() {
		return null;
	}

	public void setDefaultRenderKitId(String a0) {
	}

	public String getMessageBundle() {
		return null;
	}

	public void setMessageBundle(String a0) {
	}

	public NavigationHandler getNavigationHandler() {
		return null;
	}

	public void setNavigationHandler(NavigationHandler a0) {
	}

	public PropertyResolver getPropertyResolver() {
		return null;
	}

	public void setPropertyResolver(PropertyResolver a0) {
	}

	public VariableResolver getVariableResolver() {
		return null;
	}

	public void setVariableResolver(VariableResolver a0) {
	}

	public ViewHandler getViewHandler() {
		return null;
	}

	public void setViewHandler(ViewHandler a0) {
	}

	public StateManager getStateManager() {
		return null;
	}

	public void setStateManager(StateManager a0) {
	}

	public void addComponent(String a0, String a1) {
	}

	public UIComponent createComponent(String a0) {
		return null;
	}

	public UIComponent createComponent(ValueBinding a0, FacesContext a1, String a2) {
		return null;
	}

	public Iterator<String> getComponentTypes() {
		return null;
	}

	public void addConverter(String a0, String a1) {
	}

	public void addConverter(Class<?> a0, String a1) {
	}

	public Converter createConverter(String a0) {
		return null;
	}

	public Converter createConverter(Class<?> a0) {
		return null;
	}

	public Iterator<String> getConverterIds() {
		return null;
	}

	public Iterator<Class<?>> getConverterTypes() {
		return null;
	}

	public MethodBinding createMethodBinding(String a0, Class<?>[] a1) {
		return null;
	}

	public Iterator<Locale> getSupportedLocales() {
		return null;
	}

	public void setSupportedLocales(Collection<Locale> a0) {
	}

	public void addValidator(String a0, String a1) {
	}

	public Validator createValidator(String a0) {
		return null;
	}

	public Iterator<String> getValidatorIds() {
		return null;
	}
}
