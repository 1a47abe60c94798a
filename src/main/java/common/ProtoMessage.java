package common;

/**
 * Base of the protobuf-style message classes (app.model.MessageTypes): keeps the data of
 * fields the class does not know, which equals/hashCode take into account.
 */
public abstract class ProtoMessage {
    protected Object fieldData;
}
