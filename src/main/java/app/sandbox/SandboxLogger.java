/*
 * A Logger that forwards every level to an ExternalLogger and adds a "[SANDBOX] " prefix to
 * messages while the sandbox flag is on. Each level method checks its message, then passes log() a
 * singleton function reference naming the ExternalLogger method to call: d, e, i or v. log() drops
 * the call when there is no external logger, wraps the message when sandboxed, and invokes the
 * reference with the logger, throwable and message. Messages stay Function0 suppliers throughout,
 * so their text is built only when the external logger invokes them.
 */
package app.sandbox;

import app.logging.ExternalLogger;
import app.logging.Logger;
import app.logging.SandboxFlag;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.reflect.KFunction;

public final class SandboxLogger implements Logger {
  private final SandboxFlag sandboxFlag;

  private final ExternalLogger logger;

  public SandboxLogger(SandboxFlag flag, ExternalLogger externalLogger) {
    sandboxFlag = flag;
    logger = externalLogger;
  }

  /**
   * The logger null check comes first, so a logger built without an ExternalLogger discards every
   * message and never reads the flag.
   */
  private final void log(KFunction logFunction, Throwable th, Function0 function0) {
    if (logger != null) {
      // In sandbox mode every message gets a marker prefix
      if (isSandboxed()) {
        // Wrapping keeps the message lazy: the original supplier is called only when the wrapper
        // itself is invoked.
        function0 = new PrefixedMessage(function0);
      }

      ((Function3) logFunction).invoke(logger, th, function0);
    }
  }

  /**
   * The flag is read on every log call rather than cached, and a null flag counts as not
   * sandboxed.
   */
  private final boolean isSandboxed() {
    SandboxFlag flag = sandboxFlag;
    if (flag == null) {
      return false;
    } else {
      return flag.isSandbox();
    }
  }

  @Override
  public void error(Throwable th, Function0 function0) {
    // Only the message is required; the throwable may be null and is passed through unchanged.
    Intrinsics.checkNotNullParameter(function0, "message");
    log(ErrorFunction.INSTANCE, th, function0);
  }

  @Override
  public void verbose(Throwable th, Function0 function0) {
    Intrinsics.checkNotNullParameter(function0, "message");
    log(VerboseFunction.INSTANCE, th, function0);
  }

  @Override
  public void info(Throwable th, Function0 function0) {
    Intrinsics.checkNotNullParameter(function0, "message");
    log(InfoFunction.INSTANCE, th, function0);
  }

  @Override
  public void debug(Throwable th, Function0 function0) {
    Intrinsics.checkNotNullParameter(function0, "message");
    log(DebugFunction.INSTANCE, th, function0);
  }

  /**
   * A function reference to ExternalLogger.d with arity 3, for the receiver plus throwable and
   * message. The name and JVM signature given to super describe that target for Kotlin reflection.
   */
  static final class DebugFunction extends FunctionReferenceImpl implements Function3 {
    public static final DebugFunction INSTANCE = new DebugFunction();

    public DebugFunction() {
      super(3, ExternalLogger.class, "d", "d(Ljava/lang/Throwable;Lkotlin/jvm/functions/Function0;)V", 0);
    }

    @Override
    public Object invoke(Object o, Object o1, Object o2) {
      invoke((ExternalLogger) o, (Throwable) o1, (Function0) o2);
      return Unit.INSTANCE;
    }

    public final void invoke(ExternalLogger externalLogger, Throwable th, Function0 function0) {
      Intrinsics.checkNotNullParameter(externalLogger, "p0");
      Intrinsics.checkNotNullParameter(function0, "p2");
      externalLogger.d(th, function0);
    }
  }

  /**
   * Same shape as DebugFunction but targets ExternalLogger.e; error() uses it.
   */
  static final class ErrorFunction extends FunctionReferenceImpl implements Function3 {
    public static final ErrorFunction INSTANCE = new ErrorFunction();

    public ErrorFunction() {
      super(3, ExternalLogger.class, "e", "e(Ljava/lang/Throwable;Lkotlin/jvm/functions/Function0;)V", 0);
    }

    @Override
    public Object invoke(Object o, Object o1, Object o2) {
      invoke((ExternalLogger) o, (Throwable) o1, (Function0) o2);
      return Unit.INSTANCE;
    }

    public final void invoke(ExternalLogger externalLogger, Throwable th, Function0 function0) {
      Intrinsics.checkNotNullParameter(externalLogger, "p0");
      Intrinsics.checkNotNullParameter(function0, "p2");
      externalLogger.e(th, function0);
    }
  }

  /**
   * Same shape but targets ExternalLogger.i, for info().
   */
  static final class InfoFunction extends FunctionReferenceImpl implements Function3 {
    public static final InfoFunction INSTANCE = new InfoFunction();

    public InfoFunction() {
      super(3, ExternalLogger.class, "i", "i(Ljava/lang/Throwable;Lkotlin/jvm/functions/Function0;)V", 0);
    }

    @Override
    public Object invoke(Object o, Object o1, Object o2) {
      invoke((ExternalLogger) o, (Throwable) o1, (Function0) o2);
      return Unit.INSTANCE;
    }

    public final void invoke(ExternalLogger externalLogger, Throwable th, Function0 function0) {
      Intrinsics.checkNotNullParameter(externalLogger, "p0");
      Intrinsics.checkNotNullParameter(function0, "p2");
      externalLogger.i(th, function0);
    }
  }

  /**
   * Wraps a message supplier and casts its result to String. For example, a supplier returning
   * "paid" yields "[SANDBOX] paid", and a null result yields "[SANDBOX] null".
   */
  static final class PrefixedMessage extends Lambda implements Function0 {
    final Function0 message;

    public PrefixedMessage(Function0 function0) {
      super(0);
      message = function0;
    }

    @Override
    public final String invoke() {
      return "[SANDBOX] " + (String) message.invoke();
    }
  }

  /**
   * Same shape but targets ExternalLogger.v, for verbose().
   */
  static final class VerboseFunction extends FunctionReferenceImpl implements Function3 {
    public static final VerboseFunction INSTANCE = new VerboseFunction();

    public VerboseFunction() {
      super(3, ExternalLogger.class, "v", "v(Ljava/lang/Throwable;Lkotlin/jvm/functions/Function0;)V", 0);
    }

    @Override
    public Object invoke(Object o, Object o1, Object o2) {
      invoke((ExternalLogger) o, (Throwable) o1, (Function0) o2);
      return Unit.INSTANCE;
    }

    public final void invoke(ExternalLogger externalLogger, Throwable th, Function0 function0) {
      Intrinsics.checkNotNullParameter(externalLogger, "p0");
      Intrinsics.checkNotNullParameter(function0, "p2");
      externalLogger.v(th, function0);
    }
  }
}
