/*
 * One file being written by a download: the stream the bytes go to, the action that publishes the
 * finished file, and the action that removes it when the download fails or is abandoned.
 */
package app.storage;

import java.io.OutputStream;

import kotlin.jvm.functions.Function0;

public final class OutputHandle {
    public final OutputStream output;
    public final Function0<?> commit;
    public final Function0<?> discard;

    public OutputHandle(OutputStream output, Function0<?> commit, Function0<?> discard) {
        this.output = output;
        this.commit = commit;
        this.discard = discard;
    }
}
