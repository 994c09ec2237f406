package coroutine;

// Suspension state of the owner's collect call.
public final class StateContinuation extends coroutines.BaseContinuation {
  public collectors.ValueCollector collector;
  public int label;
  public final sources.ValueSource owner;
  public Object result;

  public StateContinuation(sources.ValueSource owner, continuations.Completion completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object $result) {
    this.result = $result;
    // Setting the sign bit marks this as a resumption, so collect reuses this continuation instead
    // of creating a fresh one.
    this.label |= Integer.MIN_VALUE;
    return this.owner.collect(null, this);
  }
}
