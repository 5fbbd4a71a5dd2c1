// Stand-in for the pay SDK's pay info model, which the pay.PayInfo* handlers pass on.
package model;

public final class PayInfo {
}
