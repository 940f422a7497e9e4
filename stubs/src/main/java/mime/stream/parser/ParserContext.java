/*
 * Stand-in for the streaming MIME parser library mime.stream.parser, which no registry serves:
 * settings shared by the MultipartParser runs over one message (none are needed here).
 */
package mime.stream.parser;

public class ParserContext {
}
