/*
 * Lets decorators print before and after a Renderer's output into a shared PrintWriter.
 * WrappedRenderer binds one Wrapper to one Renderer so the pair can be passed as a Renderer.
 * Wrappers nests an array of wrappers around a renderer, and NULL only runs the renderer.
 */
package mm.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import mm.application.ApplicationContext;

public interface Wrapper {

	public static final class WrappedRenderer implements Renderer {

		private Wrapper wrapper = null;
		private Renderer renderer = null;

		public WrappedRenderer(Wrapper wrapper, Renderer r) {
			this.wrapper = wrapper;
			this.renderer = r;
		}

		public void render(final PrintWriter writer,
				final ApplicationContext context) throws IOException {
			wrapper.render(writer, context, renderer);
		}

	}

	/**
	 * render
	 * 
	 * @param writer
	 * 
	 * @param context
	 * 
	 * @param renderer
	 *            调用方提供的Renderer，用来render into
	 *            PrintWriter,wrapper可以在调用前后向PrintWriter打印东西
	 */
	void render(PrintWriter writer, ApplicationContext context,
			Renderer renderer) throws IOException;

	public static final class Wrappers implements Wrapper {

		private Wrapper[] wrappers = null;

		public Wrappers(Wrapper[] wrappers) {
			this.wrappers = wrappers;
		}

		/**
		 * The last wrapper is the outermost one; wrappers[0] wraps the given
		 * renderer directly.
		 */
		public void render(final PrintWriter writer,
				final ApplicationContext context, final Renderer r)
				throws IOException {
			// With a null or empty array, r is rendered with no decoration.
			if (wrappers == null || wrappers.length == 0) {
				r.render(writer, context);
				return;
			}
			Renderer fr = r;
			// Builds the chain from the inside out. With [A, B, C], fr becomes B around A around
			// r, and C, called last, encloses everything. With a single wrapper the loop is
			// skipped.
			for (int i = 0; i < wrappers.length - 1; i++) {
				final Wrapper wrapper = wrappers[i];
				// This final local lets each anonymous renderer capture its own link rather than
				// fr, which the next pass reassigns.
				final Renderer b = fr;
				fr = new Renderer() {

					@Override
					public void render(PrintWriter writer,
							ApplicationContext context) throws IOException {
						wrapper.render(writer, context, b);
					}

				};
			}
			wrappers[wrappers.length - 1].render(writer, context, fr);
		}

	}

	public static final Wrapper NULL = new Wrapper() {

		@Override
		public final void render(final PrintWriter writer,
				final ApplicationContext context, final Renderer r)
				throws IOException {
			// A null renderer writes nothing.
			if (r != null) {
				r.render(writer, context);
			}
		}

	};

	public static final Wrapper[] EMPTY = new Wrapper[0];

}
