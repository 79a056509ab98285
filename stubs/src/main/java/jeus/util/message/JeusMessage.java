// Stand-in for the application-server platform: the base class of message catalogues.
package jeus.util.message;

public class JeusMessage {
}
