/*
 * Exposes one ExperimentInfo.ExperimentResult through getResultInfo.
 */
package unnamed;

public interface ResultProvider {
    public ExperimentInfo.ExperimentResult getResultInfo();
}
