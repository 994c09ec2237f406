package coroutine;

// Suspension state of the owner's collect call.
public final class SuspendContinuation extends coroutines.BaseContinuation {
  public int label;
  public final flows.MethodCall owner;
  public state.StateEntry state;
  public Object result;

  public SuspendContinuation(flows.MethodCall owner, continuations.Completion completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object $result) {
    this.result = $result;
    // Setting the sign bit tells collect this is a resumption, so it reuses this object and its
    // saved state.
    this.label |= Integer.MIN_VALUE;
    return this.owner.collect(null, this);
  }
}
