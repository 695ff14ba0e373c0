package de.calroto.util.osgi.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Makes sample bundles from the test data and starts the programs as a user does: in a child JVM
 * with the README's flags, on the jar, lib and bundles that the build laid out.
 */
class OsgiRun {
	static final File DATA = new File("src/test/data");
	static final File BUNDLES = new File(System.getProperty("runner.target"), "bundles");
	private static final String CLASS_PATH = System.getProperty("runner.jar") + File.pathSeparator
			+ new File(System.getProperty("runner.target"), "lib") + File.separator + "*";

	/** What a program printed and its exit code. */
	static class Result {
		final int exitCode;
		final String output;

		Result(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}
	}

	/**
	 * Copies a folder of the test data to a new temporary folder and compiles the sources of each
	 * bundle in it: into the bundle itself, or into bin/ for a workspace project (a .classpath).
	 */
	static File prepare(String dataFolder) throws IOException {
		Path source = new File(DATA, dataFolder).toPath();
		Path target = Files.createTempDirectory("osgi-it");
		try (Stream<Path> files = Files.walk(source)) {
			// The paths are collected first so the copying in the loop can throw IOException.
			for (Path file : files.collect(Collectors.toList())) {
				Path copy = target.resolve(source.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(copy);
				} else {
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Map<Path, List<String>> sourcesByBundle = new LinkedHashMap<Path, List<String>>();
		try (Stream<Path> files = Files.walk(target)) {
			for (Path file : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
				Path bundle = file.getParent();
				// Climbs to the nearest folder with a META-INF, so every source must lie below
				// one.
				while (!Files.isDirectory(bundle.resolve("META-INF"))) {
					bundle = bundle.getParent();
				}
				sourcesByBundle.computeIfAbsent(bundle, b -> new ArrayList<String>()).add(file.toString());
			}
		}
		for (Map.Entry<Path, List<String>> e : sourcesByBundle.entrySet()) {
			// A .classpath marks a workspace project, which compiles into bin/.
			Path out = Files.exists(e.getKey().resolve(".classpath")) ? e.getKey().resolve("bin") : e.getKey();
			// the compiler takes no wildcards in its class path
			StringBuilder classPath = new StringBuilder(System.getProperty("runner.jar"));
			for (File jar : new File(System.getProperty("runner.target"), "lib").listFiles()) {
				classPath.append(File.pathSeparator).append(jar);
			}
			List<String> args = new ArrayList<String>(Arrays.asList("-d", out.toString(), "-cp", classPath.toString()));
			args.addAll(e.getValue());
			// The compiler returns 0 on success; null streams mean the standard ones.
			assertEquals("compiling " + e.getKey(), 0,
					ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		}
		return target.toFile();
	}

	/** Starts a program of the module with the README's JVM flags. */
	static Process start(Class<?> main, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.net=ALL-UNNAMED",
				"-Dosgi.console.enable.builtin=true",
				"-Dosgi.java.profile=jar:file:" + System.getProperty("equinox.jar") + "!/JavaSE-1.8.profile",
				"-cp", CLASS_PATH, main.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is merged, so the output holds both streams.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	/** Runs a program to its end with the given standard input. */
	static Result runWithInput(Class<?> main, String input, String... args) throws Exception {
		Process process = start(main, args);
		process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		// Closing standard input lets a program that reads it see its end instead of waiting.
		process.getOutputStream().close();
		// The output is read before waiting, since a full pipe could block the child.
		byte[] output = readAll(process);
		assertEquals("the program ended in time", true, process.waitFor(3, TimeUnit.MINUTES));
		return new Result(process.exitValue(), new String(output, StandardCharsets.UTF_8));
	}

	static Result run(Class<?> main, String... args) throws Exception {
		return runWithInput(main, "", args);
	}

	/** Reads the output to its end; a program that hangs is ended after three minutes. */
	private static byte[] readAll(final Process process) throws IOException {
		Thread watchdog = new Thread(() -> {
			try {
				if (!process.waitFor(3, TimeUnit.MINUTES)) {
					process.destroyForcibly();
				}
			} catch (InterruptedException e) {
				// the output was read to its end
			}
		});
		// As a daemon it never keeps the test JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = process.getInputStream().read(buffer)) != -1;) {
			output.write(buffer, 0, n);
		}
		// Wakes the watchdog once the output has ended, so it stops waiting.
		watchdog.interrupt();
		return output.toByteArray();
	}

	/** The contents of all the files of a folder, one after another. */
	static String readFiles(File dir) throws IOException {
		StringBuilder all = new StringBuilder();
		// The order of listFiles is not fixed, so callers only search the result.
		for (File f : dir.listFiles()) {
			all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
		return all.toString();
	}
}
