package app.http;

/**
 * Parser whose output is a JsonModel.
 */
public interface ObjectParser extends JsonParser<JsonModel> {
}
