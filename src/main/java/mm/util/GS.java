package mm.util;

import com.google.gson.Gson;

public interface GS {

	/**
	 * Renders itself as JSON in toString().
	 */
	public static class Default implements GS {
		
		/**
		 * Gson serializes the runtime class, so subclass fields appear too.
		 */
		@Override
		public String toString() {
			Gson gson = new Gson();
			return gson.toJson(this);
		}
	}
	
}
