/*
 * Runs the plug-in inside a Robolectric activity and drives it from standard input. A reader
 * thread queues each line, and the test thread waits up to 20 ms per round for one. It calls the
 * named method by reflection, moves the main looper on by the real time that passed, and prints
 * what happened. Calls on other plug-in classes go to one cached object per class, built by
 * target, and convert matches the arguments to the parameter types. After input ends the loop runs
 * three more seconds so that delayed work can still finish.
 */
package org.sytavik.wbpalmstar.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.sytavik.wbpalmstar.engine.EBrowserView;
import org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr.EUExEpsPrinterMgr;
import org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr.USBPrinter;
import org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr.UsbCommPrinter;
import org.sytavik.wbpalmstar.plugin.uexEpsPrinterMgr.UsbPrinterUtil;
import org.sytavik.wbpalmstar.terminal.StandInTerminal;

/**
 * The example host: does the engine's part for the plug-in on the stand-in terminal, under
 * Robolectric. It reads calls from standard input, one JSON array a line, e.g.
 * ["epsAlarmCall", {"callno":"A12","mp3file":"order"}, "2"], and calls the plug-in's public method
 * of that name by reflection. "Class.method" calls a method of another plug-in class instead, e.g.
 * ["wyDBCommer.selectData"]. Return values, scripts that reach the page or the second screen, TTS,
 * started activities and printer bytes are printed, each on a marked line.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	/**
	 * A distinct instance compared by identity in run, so an input line reading "end of input" is
	 * still treated as a call and never as the end mark.
	 */
	private static final String END = new String("end of input");

	private Activity activity;
	private EUExEpsPrinterMgr plugin;
	/**
	 * Objects for "Class.method" calls, keyed by the class name before the dot, so later calls
	 * reach the same object and its state.
	 */
	private final Map<String, Object> targets = new HashMap<String, Object>();
	/**
	 * How many texts of the last TTS instance have already been printed; report prints only those
	 * past it.
	 */
	private int spoken = 0;

	public static void main(String[] args) {
		// Runs the class through JUnit so the Robolectric runner sets up the Android environment
		// first; failure traces go to standard error and the exit code is 0 only when the test
		// passed.
		Result result = new JUnitCore().run(ExampleHost.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		EBrowserView page = new EBrowserView(activity);
		activity.setContentView(page);
		StandInTerminal.setUp(activity.getApplication());
		plugin = new EUExEpsPrinterMgr(activity, page);

		BlockingQueue<String> input = new LinkedBlockingQueue<String>();
		// Reading standard input blocks, so a separate thread feeds the queue and the test thread
		// stays free to run the looper; being a daemon, it never holds the JVM open.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
				for (String line; (line = in.readLine()) != null;) {
					input.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Added after the end of input and also after a read error, so the main loop always
			// gets its stop mark.
			input.add(END);
		});
		reader.setDaemon(true);
		reader.start();

		// The main looper runs in step with real time; after the input ends, 3 s more.
		long last = System.currentTimeMillis();
		// Stays at the largest value until END arrives, which sets it to three seconds ahead.
		long stopAt = Long.MAX_VALUE;
		while (System.currentTimeMillis() < stopAt) {
			// Waits at most 20 ms for a line, so the looper is moved on about every 20 ms even
			// while no input comes.
			String line = input.poll(20, TimeUnit.MILLISECONDS);
			if (line == END) {
				stopAt = System.currentTimeMillis() + 3000;
			} else if (line != null && !line.trim().isEmpty()) {
				call(line);
			}
			long now = System.currentTimeMillis();
			// The paused main looper gets exactly the real time since the last round, e.g. 23 ms,
			// so messages posted with a delay run about when they would on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			report();
		}
	}

	/**
	 * Parses one line and invokes the matching public method; every outcome ends in one printed
	 * line and no exception escapes, whether the line is bad, the method is missing or the call
	 * throws.
	 */
	private void call(String line) {
		String name;
		String[] params;
		try {
			JsonArray call = JsonParser.parseString(line).getAsJsonArray();
			name = call.get(0).getAsString();
			params = new String[call.size() - 1];
			for (int i = 1; i < call.size(); i++) {
				JsonElement param = call.get(i);
				// Strings and numbers are passed as their text, e.g. 2 becomes "2"; objects and
				// arrays are passed as their JSON text, so {"callno":"A12"} reaches the method as
				// that string.
				params[i - 1] = param.isJsonPrimitive() ? param.getAsString() : param.toString();
			}
		} catch (Exception e) {
			System.out.println("can't read: " + line);
			return;
		}
		try {
			// The part before the first dot is the class name, e.g. "wyDBCommer.selectData"
			// targets a wyDBCommer object made by target.
			Object target = name.contains(".") ? target(name.substring(0, name.indexOf('.'))) : plugin;
			// Without a dot, indexOf gives -1 and substring(0) keeps the whole name; with a dot,
			// the method name is what follows the first dot.
			String methodName = name.substring(name.indexOf('.') + 1);
			// getMethods lists public methods, inherited ones included; the first whose name fits
			// and that takes either one String[] or exactly as many parameters as were given is
			// called.
			for (Method method : target.getClass().getMethods()) {
				Class<?>[] types = method.getParameterTypes();
				boolean takesArray = types.length == 1 && types[0] == String[].class;
				if (method.getName().equals(methodName) && (takesArray || types.length == params.length)) {
					// A String[] parameter is wrapped in an Object[] so invoke passes the whole
					// array as the single argument instead of spreading it over several.
					Object result = method.invoke(target, takesArray ? new Object[] { params } : convert(types, params));
					if (method.getReturnType() != void.class) {
						System.out.println("return: " + result);
					}
					return;
				}
			}
			System.out.println("no method: " + name);
		} catch (InvocationTargetException e) {
			// The called method threw; its own exception is printed rather than the reflection
			// wrapper.
			System.out.println("exception: " + e.getCause());
		} catch (Exception e) {
			// Also reached when target cannot find or build the class, or when convert or invoke
			// rejects an argument, e.g. an unknown enum constant.
			System.out.println("no method: " + name + " (" + e + ")");
		}
	}

	/** The object that "Class.method" calls, made once, as the plug-in makes it. */
	private Object target(String className) throws Exception {
		if (!targets.containsKey(className)) {
			// The name is looked up in the plug-in's own package.
			Class<?> type = Class.forName(EUExEpsPrinterMgr.class.getPackage().getName() + "." + className);
			Object target;
			// Each kind is built as it needs: USBPrinter through getInstance, and UsbCommPrinter
			// on the device with StandInTerminal's vendor and product ids, which is null when none
			// is attached. An Activity subclass goes through Robolectric so it is created and
			// resumed, and anything else through a public constructor taking a Context.
			if (type == USBPrinter.class) {
				target = USBPrinter.getInstance(plugin, activity);
			} else if (type == UsbCommPrinter.class) {
				target = new UsbCommPrinter(activity, new UsbPrinterUtil(activity)
						.findUsbPrinter(StandInTerminal.USB_VENDOR, StandInTerminal.USB_PRODUCT));
			} else if (Activity.class.isAssignableFrom(type)) {
				target = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
			} else {
				// A class without such a constructor throws NoSuchMethodException, which call
				// prints as "no method".
				target = type.getConstructor(Context.class).newInstance(activity);
			}
			targets.put(className, target);
		}
		return targets.get(className);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object[] convert(Class<?>[] types, String[] params) {
		Object[] args = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			if (types[i].isEnum()) {
				// The text must be the exact name of a constant, e.g. "CENTER"; otherwise valueOf
				// throws IllegalArgumentException.
				args[i] = Enum.valueOf((Class<Enum>) types[i], params[i]);
			} else if (types[i] == Boolean.class || types[i] == boolean.class) {
				// "true" in any case gives true; every other text, "1" included, gives false.
				args[i] = Boolean.valueOf(params[i]);
			} else {
				// Other types get the text unchanged, so a parameter such as an int makes invoke
				// throw and call prints "no method".
				args[i] = params[i];
			}
		}
		return args;
	}

	/** Prints what TTS spoke and the activities started; answers the TTS data check as passed. */
	private void report() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null) {
			List<String> texts = shadowOf(tts).getSpokenTextList();
			// Starts from spoken, so each spoken text is printed once across rounds.
			for (; spoken < texts.size(); spoken++) {
				System.out.println("tts: " + texts.get(spoken));
			}
		}
		// Each started activity is taken off the shadow's queue once; an explicit intent prints
		// its short component name, an implicit one its action.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null;) {
			System.out.println("activity: " + (started.getComponent() != null
					? started.getComponent().flattenToShortString() : started.getAction()));
		}
		for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
			// The TTS data check is answered at once with the pass code and no data, as an
			// installed voice would answer; other results are taken off the queue and dropped.
			if (TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(started.intent.getAction())) {
				plugin.onActivityResult(started.requestCode, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
			}
		}
	}
}
