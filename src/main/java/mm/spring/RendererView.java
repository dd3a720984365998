/*
 * Spring view that writes a response through the application's Renderer, using a Views registry
 * held in a static field. ViewResolver builds instances and attaches a Views.View config, while
 * ReturnHandler builds them from a returned Renderer through getView(Renderer, ctx). Rendering
 * rebuilds the ApplicationContext, picks the renderer, applies theme response headers and then
 * streams the output.
 */
package mm.spring;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mm.application.ApplicationContext;
import mm.application.Path;
import mm.application.Views;
import mm.servlet.Renderer;
import mm.util.Validator;
import mm.util.nav.Link;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.view.AbstractTemplateView;

public final class RendererView extends AbstractTemplateView {
	static Logger LOG = LoggerFactory.getLogger( RendererView.class );

	/**
	 * Null until setViews runs, so every static delegate below and every render needs it set
	 * first.
	 */
	private static Views VIEWS;

	public static void setViews( Views v) {VIEWS = v;}



    public static final void init( final ApplicationContext ctx) { VIEWS.init(ctx); }

    public static final Path get_defined_path( final String uri ) { return VIEWS.get_defined_path(uri); }

    public static final Link buildLink( final Path p, final String viewname, final ApplicationContext ctx, final Map<String, String> parameters) {
        return VIEWS.buildLink(p, viewname, ctx, parameters);
    }

    static final Views.View getView(String viewname) throws IOException { return VIEWS.getView(viewname); }

	private Renderer renderer = null;
	private Views.View view;

	void setViewConfig(Views.View v){
		view = v;
	}

	public static RendererView getView(Renderer r, ApplicationContext ctx) throws Exception {
		RendererView view = new RendererView();
		// The config is found by request URI and used only to pick the renderer; the view field
		// stays unset here.
		final Views.View cfg = VIEWS.getView( ctx.getRequestUri());
		view.renderer = VIEWS.getRenderer(ctx, cfg, r);
		return view;
	}
	@Override
	protected boolean isUrlRequired(){return false;}
	@Override
	public boolean checkResource(Locale locale) throws Exception {
		return this.view!=null;
	}
	@Override
	protected void renderMergedTemplateModel(Map model, HttpServletRequest request, HttpServletResponse response)throws Exception {

		LOG.debug("RenderView MODEL="+model+" viewname="+getBeanName()+"  attrs="+getAttributesMap()+" viewCOnfig="+view);
		ApplicationContext ctx = ApplicationContext.get(request, response, this.getServletContext(), model, true);


		// A config attached by ViewResolver replaces any renderer given through getView.
		if (view!=null) renderer = VIEWS.XXXgetRenderer(ctx, view);
		if (renderer==null){
			Thread.dumpStack();
			return;
		}
		response.setContentType("text/html; charset=UTF-8");
		// 응답 헤더에 포함시킬 값을 지정합니다.
		String prop = ctx.getThemeProperty("RESPONSE_HEADERS"); // 응답 헤더를 설정할 때, 여기에 JSON 문자열을 지정하면 됩니다.
        // The property holds a JSON object; for example, {"X-Frame-Options":"DENY"} sets that
        // header to DENY. A parse error is printed and rendering goes on.
        if (!Validator.empty( prop)){
            try {
                JSONObject jn = JSONObject.fromObject( prop);
                Set<Map.Entry<String, String>> entries = jn.entrySet(); // 응답 헤더 설정
                for (Map.Entry<String, String> entry : entries) {
                    response.setHeader( entry.getKey(), entry.getValue());
                }
            } catch (Exception e){ e.printStackTrace(); }
        }

		try{
			renderer.render(response.getWriter(), ctx);
		}catch( Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	}

}
