/*
 * Lets Spring MVC handler methods declare a parameter of the application's ApplicationContext type
 * and receive one built from the current request. supportsParameter picks the parameter by its
 * type. resolveArgument then unwraps the native servlet request, response, servlet context and
 * model, and hands them to ApplicationContext.get.
 */
package mm.spring;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mm.application.ApplicationContext;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Resolves handler method arguments of type ApplicationContext.
 */
public class ArgResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter methodParameter) {
        // Matches ApplicationContext itself or any subtype of it, since the check asks whether the
        // declared parameter type can be assigned to ApplicationContext.
        return ApplicationContext.class.isAssignableFrom(methodParameter.getParameterType());
    }

    @Override
    public ApplicationContext resolveArgument(MethodParameter methodParameter, ModelAndViewContainer modelAndViewContainer, NativeWebRequest nativeWebRequest, WebDataBinderFactory webDataBinderFactory) throws Exception {
        HttpServletRequest req = nativeWebRequest.getNativeRequest(HttpServletRequest.class);
        HttpServletResponse resp = nativeWebRequest.getNativeResponse(HttpServletResponse.class);
        ServletContext ctx = req.getServletContext();

        Map<String, Object> model = modelAndViewContainer.getModel();


        // The trailing false differs from the true that ReturnHandler and RendererView pass in the
        // same call.
        return ApplicationContext.get(req, resp, ctx, model, false);
    }
}
