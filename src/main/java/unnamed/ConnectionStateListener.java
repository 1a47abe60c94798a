/*
 * Relays a connection task's callbacks to a RouteState. Progress messages with a "code:" prefix
 * are forwarded as status codes. Completion either starts a session with the connected host and
 * user or moves the owner into a numbered state. Both callbacks take the owner's lock before
 * touching its state, so they run one at a time with other code that uses that lock.
 */
package unnamed;

import tasks.TaskCallback;
import tasks.TaskCancelledException;
import tasks.TaskInterruptedException;

class ConnectionStateListener implements TaskCallback
{
    final RouteState owner;
    final Sender session;

    ConnectionStateListener(RouteState owner, Sender session)
    {
        this.owner = owner;
        this.session = session;
        
    }
    @Override
    public void onProgress(int change, String status)
    {
        synchronized(owner.lock){
            // Only statuses with the "code:" prefix are acted on; for "code:401" the text after
            // the first five characters, "401", is passed on.
            if(status.startsWith("code:")){
                owner.handleStatusCode(status.substring(5));
            }
        }
    }
    @Override
    public void onComplete()
    {
        // Cleared before the lock is taken, so the finished task is no longer referenced even when
        // the early return below fires.
        owner.connectTask = null;
        synchronized(owner.lock){
            // States 13 to 16 leave the owner untouched.
            if((owner.state == 13)||(owner.state == 15)||
               (owner.state == 14)||(owner.state == 16))
            {
                return;
            }
            try{
                if (session.isConnected())
                {
                    owner.host = session.getHost();
                    owner.user = session.getUser();
                    owner.startSession(owner.host,owner.user);
                }       
                else
                {
                    owner.setState(12);
                } 
            }catch (SessionException ex){
                 owner.setState(11);
            }catch (SendException ex){
                owner.setState(10);
            }catch (TaskCancelledException ex){
                owner.setState(6);
            }catch (TaskInterruptedException ex){
                owner.setState(12);
            }catch(Throwable ex){
                owner.setState(9);
            }
            

        }
    }
}
