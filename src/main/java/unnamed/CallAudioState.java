/*
 * Observable holder for one flag telling whether call audio is on the speaker.
 */
package unnamed;

public class CallAudioState extends WeakObservable {
  private boolean speakerOn;

  public boolean getSpeakerOn() {
    return speakerOn;
  }

  public void setSpeakerOn(boolean speakerOn) {
    this.speakerOn = speakerOn;
  }

}
