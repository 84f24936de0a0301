// Runs each AndroidReplay call on one recorded step read from the JSON file named as the argument.
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import soltenix.automation.validation.AndroidReplay;

/**
 * Reads one recorded step object and splits it into its tree, target and request parts. It prints
 * three locator variants, each with whether it is an ordinal index path, then the node the default
 * locator selects. It also prints the launch, text-input and read parameters built from the step.
 * The input and read names are reserved in one shared set seeded from usedNames, so the input name
 * is claimed first and the read name must avoid it too.
 */
public class RecordStep {
  public static void main(String[] args) throws Exception {
    JSONObject step = new JSONObject(Files.readString(Path.of(args[0])));
    JSONObject tree = step.getJSONObject("tree");
    JSONObject target = step.getJSONObject("target");
    JSONObject request = step.getJSONObject("request");
    String locator = AndroidReplay.locator(target, tree);
    print("locator", locator);
    print("stableLocator", AndroidReplay.stableLocator(target, tree));
    print("legacyLocator", AndroidReplay.legacyLocator(target, tree));
    // observedNode is only asked when a locator exists, so a target that matches nothing prints
    // null.
    System.out.println("observedNode: "
        + (locator == null ? null : AndroidReplay.observedNode(tree, locator)));
    // A missing choiceIndex stays null, and the tests show the launch parameters then leave that
    // key out.
    Integer choiceIndex = step.has("choiceIndex") ? step.getInt("choiceIndex") : null;
    System.out.println("launch: " + AndroidReplay.automaticLaunchParameters(
        step.getString("packageName"), choiceIndex));
    Set<String> used = new HashSet<String>();
    for (Object name : step.getJSONArray("usedNames")) used.add(name.toString());
    System.out.println("input: " + AndroidReplay.textParameter(
        AndroidReplay.reserveName("Enter text", used), AndroidReplay.inputLabel(target),
        AndroidReplay.secret(request, target), request.optString("text")));
    System.out.println("read: "
        + AndroidReplay.readParameter(AndroidReplay.reserveName("Read", used)));
  }

  private static void print(String variant, String xpath) {
    System.out.println(variant + ": " + xpath + " (isIndexPath: "
        + AndroidReplay.isIndexPath(xpath) + ")");
  }
}
