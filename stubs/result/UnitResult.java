// Stand-in for the store SDKs' empty result of a finished flow.
package result;

public final class UnitResult {
}
