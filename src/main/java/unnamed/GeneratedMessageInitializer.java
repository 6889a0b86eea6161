package unnamed;

public class GeneratedMessageInitializer<MessageType extends MessageLite> {
    static {
        ProtoInit.init();
    }
}
