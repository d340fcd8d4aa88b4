package app.task;

/**
 * Step in a chain that can start, finish and reach its neighbours.
 */
public interface StepChain {
    void finish();

    StepChain next();

    StepChain previous();

    void start();
}
