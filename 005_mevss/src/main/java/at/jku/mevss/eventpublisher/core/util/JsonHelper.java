/*
 * Extracts string values from a JSON document by a slash-separated path of object keys. Arrays met
 * along the way are expanded, so one path can yield many values in document order. One entry point
 * fills a list the caller provides. The other returns the value at a given index, or a fixed error
 * string on any problem.
 */
package at.jku.mevss.eventpublisher.core.util;

import at.jku.ase.logging.IDoplerLogger;
import at.jku.ase.logging.LoggingProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsonHelper {
    private static final IDoplerLogger LOGGER = LoggingProvider.getLogger(JsonHelper.class);

    /**
     * The root must be a JSON object; otherwise getAsJsonObject throws, and this variant does not
     * catch it.
     */
    public static void traverseJson(String json, List<String> resultValues, String path)
    {
        JsonElement parsed = new JsonParser().parse(json);
        JsonObject root = parsed.getAsJsonObject();

        List<String> pathList = Arrays.asList(path.split("/"));
        traverseElement(pathList, root, resultValues);
    }

    /**
     * Each object level consumes the first path segment, while arrays consume none. For
     * {"a":[{"b":1},{"b":2}]} and path "a/b", the collected values are "1" and "2".
     */
    public static void traverseElement(List<String> path, JsonElement container, List<String> resultValues)
    {
        if(container == null)
        {
            // A missing key before the last segment reaches this branch, which adds null so later
            // positions keep their place.
            resultValues.add(null);
        }
        else if(container.isJsonArray()) {
            JsonArray array = container.getAsJsonArray();
            for (JsonElement element : array) {
                // Array elements must be objects; a primitive or nested array makes
                // getAsJsonObject throw.
                traverseElement(path, element.getAsJsonObject(), resultValues);
            }
        }
        else if(container.isJsonObject()) {
            JsonObject o = container.getAsJsonObject();
            if(path.size() > 1)
            {
                traverseElement(path.subList(1, path.size()), o.get(path.get(0)), resultValues);
            }
            else {

                // A missing last key adds nothing, so this entry leaves no placeholder.
                if (o.get(path.get(0)) == null) {
                    LOGGER.error("Path '" + path.get(0) + "' not valid for provided JSON Element");
                    return;
                }

                // The leaf must be a JSON primitive or null; an object or array here makes Gson throw.
                String s = o.get(path.get(0)).isJsonNull() ? null : o.get(path.get(0)).getAsString();
                // Numbers and booleans come back as text, so 1 becomes "1".
                resultValues.add(s);
            }
        }
        else if(container.isJsonNull())
        {
            resultValues.add(null);
        }
    }

    /**
     * element is a zero-based index into the collected values. An index out of range, a null
     * value, or any exception such as malformed JSON yields "ERROR-element not found". With path
     * "a/b" and element 1, the example above returns "2".
     */
    public static String traverseJson(String json, String path, int element)
    {
        try {
            List<String> resultValues = new ArrayList<>();

            JsonElement parsed = new JsonParser().parse(json);
            JsonObject root = parsed.getAsJsonObject();

            List<String> pathList = Arrays.asList(path.split("/"));

            traverseElement(pathList, root, resultValues);

            if(resultValues.size() > element && resultValues.get(element) != null) {
                return resultValues.get(element);
            }
            else
            {
                return "ERROR-element not found";
            }
        }
        catch (Exception e)
        {
            LOGGER.error(e);
            return "ERROR-element not found";
        }
    }
}
