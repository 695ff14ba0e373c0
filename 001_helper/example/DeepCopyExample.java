import de.calroto.util.helper.DuplicatingTransformer;
import de.calroto.util.helper.Maybe;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's example: a deep copy of a small graph with DuplicatingTransformer, and a Maybe.
 * Run it as the README says.
 */
public class DeepCopyExample {

	/**
	 * Cloneable is required: Object's clone throws CloneNotSupportedException for a class that
	 * does not implement it.
	 */
	public static class Task implements Cloneable {
		String title;
		List<Task> subtasks = new ArrayList<Task>();

		Task(String title) {
			this.title = title;
		}

		@Override
		public Task clone() throws CloneNotSupportedException {
			return (Task) super.clone();
		}
	}

	/** Copies a graph of tasks and marks every title of the copy. */
	public static class MarkingCopier extends DuplicatingTransformer {
		public String transform(String title) {
			return title + " (copy)";
		}
	}

	public static void main(String[] args) {
		Task release = new Task("release");
		Task tests = new Task("tests");
		release.subtasks.add(tests);
		// The same task is added twice, so the copy can show below that one shared object stays
		// one object.
		release.subtasks.add(tests);

		Task copy = (Task) new MarkingCopier().doTransform(release);
		System.out.println("original: " + release.title + " -> " + release.subtasks.get(0).title);
		System.out.println("copy:     " + copy.title + " -> " + copy.subtasks.get(0).title);
		System.out.println("shared subtask stays shared in the copy: " + (copy.subtasks.get(0) == copy.subtasks.get(1)));
		System.out.println("the copy shares no task with the original: " + (copy.subtasks.get(0) != tests));

		// An empty list yields null, which valueOf turns into an empty Maybe, so getOrElse prints
		// none.
		Maybe<Task> found = Maybe.valueOf(copy.subtasks.isEmpty() ? null : copy.subtasks.get(0));
		System.out.println("first subtask: " + found.map(new Function<Task, String>() {
			public String apply(Task t) {
				return t.title;
			}
		}).getOrElse("none"));
	}
}
