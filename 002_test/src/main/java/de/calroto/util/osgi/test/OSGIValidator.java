/*
 * Command-line tool that finds Eclipse bundle projects in a workspace, loads the .launch
 * configurations of their bundles, starts an OSGi framework for each configuration and checks
 * whether its bundles resolve. When resolver errors appear, a repairer changes the configuration
 * and the check runs again, for up to five passes. Each configuration that came out clean after
 * having errors is shown with its repair messages. The user is then asked on standard input
 * whether to write it back over its launch file in the workspace. Workspace discovery runs as
 * static code first, and validation then runs on one validator instance built from the folders
 * that hold the projects.
 */
package de.calroto.util.osgi.test;

import de.calroto.util.osgi.test.bundleinfo.BundleInfo;
import de.calroto.util.osgi.test.bundleinfo.DirectoryBundle;
import de.calroto.util.osgi.test.bundleinfo.TestClass;
import de.calroto.util.osgi.test.internal.BundleIndex;
import de.calroto.util.osgi.test.internal.LaunchConfigurationRepairer;
import de.calroto.util.osgi.test.internal.config.CurrentTargetEnvironment;
import de.calroto.util.osgi.test.internal.config.launch.LaunchConfiguration;
import de.calroto.util.osgi.test.internal.config.launch.LaunchFile;
import de.calroto.util.osgi.test.internal.repair.RepairMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.service.resolver.ResolverError;
import org.osgi.framework.BundleContext;

public class OSGIValidator extends OSGITestRunner {
  private static final Logger log = Logger.getLogger(OSGIValidator.class.getName());

  /**
   * Outcome for one configuration. errors is set once any pass finds resolver errors, repaired
   * only when a later pass comes back clean after that, and repairMessages gathers what the
   * repairer reported, with duplicates dropped by the set.
   */
  private static class ValidationResult {
    boolean errors = false;
    boolean repaired = false;
    Set<RepairMessage> repairMessages = new HashSet<RepairMessage>();
  }

  /**
   * Needs exactly two arguments, the workspace folder and the exclude list. Any other count or a
   * missing folder logs the usage and exits with status 1, and so does any exception thrown by the
   * validation.
   */
  public static void main(String[] args) {
    if (args.length != 2) {
      log.severe("Incorrect number of arguments!");
      usage();
      System.exit(1);
    }

    File workspaceDir = new File(args[0]);
    if (!workspaceDir.exists()) {
      log.severe("Workspace directory does not exist!");
      usage();
      System.exit(1);
    }

    // Entries are trimmed only when compared, so "bin, target" works as well as "bin,target".
    String[] excludes = args[1].split(",");

    try {
      validateLaunchConfigurations(workspaceDir, excludes);
    }
    catch (Exception e) {
      log.log(Level.SEVERE, "Error executing validator", e);
      System.exit(1);
    }
  }

  private static void usage() {
    log.info("Usage:");
    log.info("    " + OSGIValidator.class.getSimpleName() + " <path> <excludes>");
    log.info("    path     - workspace directory");
    log.info("    excludes - a comma-separated list of directory names to");
    log.info("               be excluded from the workspace search. For example:");
    log.info("                   .svn,bin,build,target");
  }

  /**
   * Always takes the current target environment, so callers choose only the formatter, output
   * folder and bundle paths.
   */
  protected OSGIValidator(String formatter, String outputDir, Collection<File> bundlePaths) {
    super(formatter, outputDir, bundlePaths, CurrentTargetEnvironment.get());
  }

  private static void validateLaunchConfigurations(File workspaceDir, String[] excludes)
      throws Exception
  {
    log.info("Looking for workspace bundles...");
    Collection<File> workspaceBundlePaths = findWorkspaceBundles(workspaceDir, excludes);
    log.info("Found " + workspaceBundlePaths.size() + " workspace bundles.");

    // Each manifest becomes a bundle rooted at its project folder, and this index is handed to
    // every repair.
    BundleIndex workspaceBundles = convertToBundles(workspaceBundlePaths);

    log.info("Looking for launch configuration files in the workspace bundles...");
    // Takes the manifest paths, not the project folders, since the tests folder is looked up
    // relative to each manifest.
    Collection<File> launchConfigurationFiles = findLaunchConfigurationFiles(workspaceBundlePaths);
    log.info("Found " + launchConfigurationFiles.size() + " launch configuration files.");

    log.info("Looking for platform bundles with launch configurations...");
    // The folders that hold the workspace projects are the bundle paths, each once.
    Collection<File> projectFolders = new LinkedHashSet<File>();
    for (File manifest : workspaceBundlePaths) {
      projectFolders.add(manifest.getParentFile().getParentFile().getParentFile());
    }
    // The configurations validated are read from this instance's own bundles by
    // findLaunchConfigurations, while launchConfigurationFiles is used later only to find the
    // workspace file to overwrite.
    OSGIValidator validator = new OSGIValidator(FORMATTER_PLAIN, null, projectFolders);
    Collection<LaunchConfiguration> configs = validator.findLaunchConfigurations();
    log.info("Validating " + configs.size() + " launch configurations...");

    int errors = 0;
    Collection<LaunchConfiguration> repairedConfigurations = new ArrayList<LaunchConfiguration>();
    // Identity keys keep a separate result for each configuration object, even when two
    // configurations compare equal.
    Map<LaunchConfiguration, ValidationResult> results = new IdentityHashMap<LaunchConfiguration, ValidationResult>();
    for (LaunchConfiguration tc : configs) {
      log.info("Validating launch configuration " + tc.getName());

      ValidationResult result = validator.validateAndRepairConfiguration(tc, workspaceBundles);
      results.put(tc, result);

      // A configuration that never had errors goes into neither the error count nor the repaired
      // list.
      if (result.errors && !result.repaired) {
        errors++;
      }
      else if (result.errors && result.repaired) {
        repairedConfigurations.add(tc);
      }
    }

    int updated = 0;
    // One reader over standard input serves every prompt in the loop below.
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    for (LaunchConfiguration tc : repairedConfigurations) {
      // Find launch file in workspace
      File launchFile = null;
      // The first workspace file whose path ends with the configuration's launch file name wins,
      // in the order the files were found.
      for (File f : launchConfigurationFiles) {
        if (f.getPath().endsWith(tc.getLaunchFile().getName())) {
          launchFile = f;
          break;
        }
      }

      if (launchFile == null) {
        log.severe("The following launch configuration has been repaired but the corresponding launch file could not be found in the workspace:");
        log.severe(tc.getName());
      }
      else {
        System.out.println("The following launch configuration has been repaired:");
        System.out.println("    " + launchFile);

        ValidationResult vr = results.get(tc);
        if (vr != null) {
          for (RepairMessage rm : vr.repairMessages) {
            System.out.println(rm);
          }
        }

        // The prompt repeats on any other answer. An empty line, end of input or y (any case)
        // saves, and only n skips. For example "yes" asks again, while pressing Enter saves.
        String line;
        do {
          System.out.print("Do you want to save the changes [Y/n] ");
          line = br.readLine();
        } while(line != null && !line.isEmpty() &&
            !line.equalsIgnoreCase("y") && !line.equalsIgnoreCase("n"));
        if (line != null && line.equalsIgnoreCase("n")) {
          continue;
        }

        // Overwrites the workspace launch file with the repaired configuration.
        tc.getLaunchFile().write(new FileOutputStream(launchFile));

        System.out.println("Launch file successfully updated.");
        updated++;
      }
    }

    if(updated > 0)
      log.info(updated + " launch files successfully repaired.");

    if (repairedConfigurations.size() == 0) {
      log.info("There was nothing to repair.");
    }
    if (errors > 0) {
      log.info(errors + " configurations were errornous and could not be repaired.");
    }

    // The exit status is 0 whatever the error and update counts are.
    System.exit(0);
  }

  /**
   * A file named MANIFEST.MF, in any case, counts only if the folder two levels up has a .project
   * file. For ws/a/META-INF/MANIFEST.MF that folder is ws/a.
   */
  private static Collection<File> findWorkspaceBundles(File workspaceDir, String[] excludes) {
    Collection<File> result = new ArrayList<File>();
    findFilesRecursively(workspaceDir, excludes, new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        if (pathname.getName().equalsIgnoreCase("MANIFEST.MF")) {
          // Only count manifests that belong to an Eclipse project
          File project = new File(pathname.getParentFile().getParentFile(), ".project");
          return project.exists();
        }
        return false;
      }
    }, result);
    return result;
  }

  private static BundleIndex convertToBundles(Collection<File> workspaceBundlePaths)
      throws IOException
  {
    BundleIndex result = new BundleIndex(CurrentTargetEnvironment.get());
    for (File f : workspaceBundlePaths) {
      // ws/a/META-INF/MANIFEST.MF gives a bundle rooted at ws/a.
      result.add(new DirectoryBundle(f.getParentFile().getParentFile()));
    }
    return result;
  }

  private static Collection<File> findLaunchConfigurationFiles(Collection<File> workspaceBundles) {
    Collection<File> result = new ArrayList<File>();
    for (File bnd : workspaceBundles) {
      // The tests folder is looked up inside the manifest's own folder, so for
      // ws/a/META-INF/MANIFEST.MF it is ws/a/META-INF/tests.
      File testsDir = new File(bnd.getParentFile(), "tests");
      if (testsDir.exists()) {
        File[] lcs = testsDir.listFiles(new FileFilter() {
          @Override
          public boolean accept(File pathname) {
            return pathname.getName().endsWith(".launch");
          }
        });
        // listFiles returns null when the folder cannot be listed, and that case adds nothing.
        if (lcs != null && lcs.length > 0) {
          for (File lc : lcs) {
            result.add(lc);
          }
        }
      }
    }
    return result;
  }

  /**
   * Walks the tree depth first and adds every entry the filter accepts to result. Directories that
   * are not excluded are searched and also passed to the filter themselves.
   */
  private static void findFilesRecursively(File dir, String[] excludes, FileFilter filter, Collection<File> result) {
    File[] files = dir.listFiles();
    // listFiles gives null for a non-directory or an I/O error, so that branch of the walk just
    // ends.
    if (files == null) {
      return;
    }
    for (File f : files) {
      if (f.isDirectory()) {
        if (excludes != null) {
          boolean found = false;
          for (int j = 0; j < excludes.length; j++) {
            // An excluded directory is matched by name, ignoring case, and is neither searched nor
            // offered to the filter.
            if (f.getName().equalsIgnoreCase(excludes[j].trim())) {
              found = true;
              break;
            }
          }
          if (found) {
            continue;
          }
        }

        findFilesRecursively(f, excludes, filter, result);
      }

      if (filter.accept(f)) {
        result.add(f);
      }
    }
  }

  /**
   * For each bundle of this runner, reads the .launch files in LAUNCH_CONFIGURATION_DIRECTORY and
   * builds a configuration for each with an empty test class list.
   */
  private Collection<LaunchConfiguration> findLaunchConfigurations() {
    Collection<LaunchConfiguration> result = new ArrayList<LaunchConfiguration>();
    for (BundleInfo bi : bundles.getBundles()) {
      List<String> launchFiles = bi.findFiles(LAUNCH_CONFIGURATION_DIRECTORY, new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
          return filename.endsWith(".launch");
        }
      }, false);

      // The try wraps the whole loop, so a failing file skips the rest of that bundle's launch
      // files, but the next bundle is still read.
      try {
        for (String lfn : launchFiles) {
          LaunchFile launchFile = new LaunchFile(lfn, bi.getInputStream(lfn));
          List<TestClass> testClasses = Collections.emptyList();
          result.add(LaunchConfiguration.getLaunchConfiguration(launchFile, bi, testClasses));
        }
      }
      catch (Exception e) {
        log.log(Level.SEVERE, "Error creating configuration for launch file.", e);
      }
    }
    return result;
  }

  private ValidationResult validateAndRepairConfiguration(LaunchConfiguration config,
                                                          BundleIndex workspaceBundles)
      throws Exception
  {
    ValidationResult result = new ValidationResult();
    File tempDir = null;
    try {
      // Creates a temporary file and replaces it with a folder of the same name to get a unique
      // folder. If either the delete or the mkdir fails, validation is aborted.
      tempDir = File.createTempFile("osgitest", "");
      if (!tempDir.delete() || !tempDir.mkdir()) {
        throw new RuntimeException("Could not create temporary folder");
      }

      // The inner finally shuts this framework down before the outer finally deletes the folder.
      BundleContext context = launchFramework(tempDir, config, false, false, null);
      try {
        log.info("Refreshing...");
        config.refreshPackages(context);

        // Fixed two-second wait after the refresh before the first validation.
        Thread.sleep(2000);

        Collection<ResolverError> errors = null;
        int tries = 5;
        // On each pass, a clean result after earlier errors marks the configuration repaired. For
        // example, if pass 1 finds errors and the repair succeeds, a clean pass 2 leaves errors
        // and repaired both true. A successful repair on the fifth pass is never checked again, so
        // repaired stays false in that case.
        do {
          errors = config.validateBundles(context);
          if (errors == null || errors.isEmpty()) {
            if (result.errors) {
              result.repaired = true;
            }
          }
          else {
            logValidationErrors(errors);
            result.errors = true;

            log.info("Trying to repair configuration...");
            // A new repairer is built on every pass from the current framework context and the
            // latest errors.
            LaunchConfigurationRepairer repairer =
                new LaunchConfigurationRepairer(config, bundles, workspaceBundles, context);
            // A repair that returns false ends the loop at once, leaving errors true and repaired
            // false.
            if (repairer.repair(errors, result.repairMessages)) {
              Thread.sleep(2000);
            }
            else {
              break; //Not possible to repair
            }
          }
        } while (--tries > 0 && errors != null && !errors.isEmpty());

        // The loop ends with tries at zero after the fifth pass, clean or not; an early break or
        // an earlier clean pass leaves it above zero, so the message fires only when the fifth
        // pass still found errors.
        if (tries == 0 && errors != null && !errors.isEmpty()) {
          log.severe("Configuration could not be repaired after 5 tries.");
        }
      }
      finally {
        shutdownFramework();
      }
    }
    finally {
      // tempDir is null only when createTempFile itself threw.
      if (tempDir != null) {
        deleteAll(tempDir);
      }
    }

    return result;
  }
}
