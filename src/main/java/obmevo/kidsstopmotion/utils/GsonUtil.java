package obmevo.kidsstopmotion.utils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class GsonUtil {

    private GsonUtil() {
    }

    /**
     * Returns null when the text is not valid JSON of the given shape.
     */
    public static <T> T parse(String json, Class<T> clazz) {
        try {
            return new Gson().fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
