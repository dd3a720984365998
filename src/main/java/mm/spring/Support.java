/*
 * Static helpers for code that gets no arguments from Spring. One fetches the current servlet
 * request from the thread-bound request context, and the other picks an error message for a form
 * field.
 */
package mm.spring;

import javax.servlet.http.HttpServletRequest;

import mm.application.ApplicationContext;
import mm.util.Validator;

import org.springframework.util.Assert;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class Support
{
    public static HttpServletRequest getRequest()
    {
        RequestAttributes attribs = RequestContextHolder.currentRequestAttributes();
        Assert.notNull(attribs, "Could not find current request via RequestContextHolder");
        // The cast assumes a servlet environment; any other kind of RequestAttributes throws
        // ClassCastException here.
        ServletRequestAttributes servletAttribs = (ServletRequestAttributes)attribs;
        HttpServletRequest servletRequest = servletAttribs.getRequest();
        Assert.state(servletRequest != null, "Could not find current HttpServletRequest");
        return servletRequest;
    }

    public static String error( ApplicationContext appctx, final Errors errors, final String path) {
        // TODO type.path.error 를 바로 요청할 것.
        String ret = appctx.getString( path+".error");
        // A message stored under path plus ".error" wins over binding errors; for the path
        // "user.name" the key is "user.name.error".
        if (!Validator.empty( ret)) return ret;
        // Null means no message: nothing is stored under the key, and there are no errors or none
        // on this field.
        if (errors==null) return null;
        FieldError err = errors.getFieldError( path);
        if (err==null) return null;
        return appctx.getMessage( err);
    }

}
