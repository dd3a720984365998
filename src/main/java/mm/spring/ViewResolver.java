/*
 * Spring view resolver that builds RendererView instances only for view names that the Views
 * registry returns a config for. The constructor fixes the view class and runs
 * ApplicationConfig.init(null) when the resolver is created.
 */
package mm.spring;

import mm.application.ApplicationConfig;
import mm.application.Views;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.view.AbstractTemplateViewResolver;
import org.springframework.web.servlet.view.AbstractUrlBasedView;

public class ViewResolver extends AbstractTemplateViewResolver {
	static Logger LOG = LoggerFactory.getLogger( ViewResolver.class );



    public ViewResolver() {
        setViewClass(requiredViewClass());
        ApplicationConfig.init(null);
    }

    /** Requires {@link RendererView} */
    @Override
    protected Class<?> requiredViewClass() {
        return RendererView.class;
    }

	@Override
	protected AbstractUrlBasedView buildView( String viewName) throws Exception {
		Views.View view = RendererView.getView(viewName);
		LOG.info( "ViewResolver loadView viewName======================================================="+viewName+"==>View="+view);
		// Returning null lets Spring try the next resolver in its chain.
		if (view == null) return null;
		RendererView v = (RendererView)super.buildView( viewName);
		// Attaching the config lets checkResource accept the view and lets rendering pick the
		// renderer from it.
		v.setViewConfig( view);
		return v;
	}
}
