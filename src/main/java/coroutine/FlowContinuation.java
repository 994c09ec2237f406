package coroutine;

// Suspension state of the owner's collect call.
public final class FlowContinuation extends coroutines.BaseContinuation {
  public collectors.ValueCollector collector;
  public flows.MethodCall flow;
  public int label;
  public final flows.MethodCall owner;
  public FlowSink sink;
  public Object result;

  public FlowContinuation(flows.MethodCall owner, continuations.Completion completion) {
    super(completion);
    this.owner = owner;
  }

  @Override
  public final Object invokeSuspend(Object $result) {
    this.result = $result;
    // Setting the sign bit marks a resumption, so collect picks up this continuation and its saved
    // fields instead of starting over.
    this.label |= Integer.MIN_VALUE;
    return this.owner.collect(null, this);
  }
}
