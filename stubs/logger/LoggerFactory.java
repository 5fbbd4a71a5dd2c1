// Stand-in for the pay UI's logger factory type, which the welritec.ui.di factories pass on.
package logger;

public interface LoggerFactory {
}
