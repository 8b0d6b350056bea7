// Stand-in for the B4J runtime's JSONParser and JSONGenerator: the parsing and writing are
// handed on to org.json, whose JSONException is thrown on invalid input.
package anywheresoftware.b4j.objects.collections;

import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONParser {
	private String text = "";

	public void Initialize(String text) {
		this.text = text;
	}

	public List NextArray() {
		return new List(new JSONArray(new JSONTokener(text)));
	}

	public Map NextObject() {
		return new Map(new JSONObject(new JSONTokener(text)));
	}

	public static class JSONGenerator {
		private Object value;

		public void Initialize(Map map) {
			value = map.object;
		}

		public void Initialize2(List list) {
			value = list.array;
		}

		public String ToString() {
			return value.toString();
		}
	}
}
