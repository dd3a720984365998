/*
 * Turns handler return values of Renderer type into Spring views. For each value it first builds
 * the application's ApplicationContext. It then either marks the request as handled, forwards to a
 * view named by an Action, or wraps the Renderer in a RendererView that Spring initializes as a
 * bean. setApplicationContext must have run before any handling, because the Spring context
 * supplies the bean factory.
 */
package mm.spring;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mm.servlet.Action;
import mm.servlet.Renderer;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.View;

public class ReturnHandler implements HandlerMethodReturnValueHandler, ApplicationContextAware {
    private ApplicationContext ctx;
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.ctx = applicationContext;
    }


    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        // Selection goes by the method's declared return type, not by the runtime value.
        return Renderer.class.isAssignableFrom(returnType.getParameterType());
    }

    @Override
    public void handleReturnValue(Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer, NativeWebRequest webRequest) throws Exception {
        HttpServletRequest req = webRequest.getNativeRequest(HttpServletRequest.class);
        HttpServletResponse resp = webRequest.getNativeResponse(HttpServletResponse.class);
        ServletContext servletCtx = req.getServletContext();
        Map<String, Object> model = mavContainer.getModel();

        mm.application.ApplicationContext appCtx = mm.application.ApplicationContext.get(req, resp, servletCtx, model, true);

        if (returnValue == null) {
            // Renderer 를 응답받은 경우와 null 을 응답받은 경우를 구분해야 한다.
            // 사용자가 직접 응답 정보를 만들어 주었을 것.
            mavContainer.setRequestHandled(true);
        } else if (returnValue instanceof Action) {
            // The Action's toString becomes the view name, which Spring then resolves through its
            // view resolvers, such as ViewResolver.
            mavContainer.setView(returnValue.toString());
        } else {
            // A Setup value gets the fresh context before the view is built from it.
            if (returnValue instanceof mm.application.ApplicationContext.Setup){
                ((mm.application.ApplicationContext.Setup) returnValue).setup(appCtx);
            }

            RendererView view = RendererView.getView((Renderer) returnValue, appCtx);
            // initializeBean runs Spring's aware callbacks and post-processors on the new view, so
            // it gets the servlet context that rendering reads; the bean name passed is null.
            mavContainer.setView((View) ctx.getAutowireCapableBeanFactory().initializeBean(view, null));
        }
    }
}
