/*
 * Client that uses the base sampling rules with no extra gating.
 */
package qunar.tc.qtracer.impl;

class DefaultQTraceClientImpl extends AbstractQTraceClient {

}
