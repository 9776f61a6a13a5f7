package app.http;

/**
 * A model built from a JSON response by an {@link ObjectParser}.
 */
public interface JsonModel {
}
