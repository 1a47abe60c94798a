/*
 * Results a stream state returns: an error, a need for data, or a transition it requests.
 */
package sasl;

public enum StepResult
{
	None,
	Error,
	
	DataAvailable,
	NeedMoreData,
	
	TransitionStartStream,
	TransitionStreamStarted,
	TransitionStartTLS,
	TransitionBound,
    TransitionResumed,
	
	CheckClientVersion,
    TransitionStreamCompression
}
