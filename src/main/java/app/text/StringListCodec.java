package app.text;

import java.util.List;

/*
Converting between a list of strings and a single string.
 */
public interface StringListCodec {
  /**
   * The interface leaves null and empty input handling to each implementation.
   */
  List<String> split(String next);

  String join(List<String> mods);
}
