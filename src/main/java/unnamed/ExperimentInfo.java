/*
 * Groups experiment results; its nested class pairs an experiment's name with a group, both fixed
 * at construction and possibly null.
 */
package unnamed;

/** Experiment data that a ResultProvider exposes. */
public final class ExperimentInfo {
    /** The outcome of one experiment: its name and the group this install falls in. */
    public static final class ExperimentResult {
        public final String name;
        public final String group;

        public ExperimentResult(String name, String group) {
            this.name = name;
            this.group = group;
        }
    }
}
