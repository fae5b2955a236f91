package util.validation;

import java.util.HashMap;
import java.util.Map;

import net.sf.oval.Validator;
import net.sf.oval.configuration.annotation.AbstractAnnotationCheck;
import net.sf.oval.context.OValContext;

import play.mvc.Scope;

/**
 * Fails when the value equals the request parameter that the annotation names.
 */
public class NotEqualsCheck extends AbstractAnnotationCheck<NotEquals> {

    private String to;

    @Override
    public void configure(NotEquals notEquals) {
        this.to = notEquals.value();
        setMessage(notEquals.message());
    }

    @Override
    public boolean isSatisfied(Object validatedObject, Object value, OValContext context, Validator validator) {
        requireMessageVariablesRecreation();
        if (value == null) {
            return true;
        }
        Scope.Params params = Scope.Params.current();
        String other = params == null ? null : params.get(to);
        return !value.toString().equals(other);
    }

    @Override
    public Map<String, String> createMessageVariables() {
        Map<String, String> variables = new HashMap<String, String>();
        variables.put("to", to);
        return variables;
    }
}
