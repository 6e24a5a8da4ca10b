/*
 * An empty FileProvider subclass, so all file-sharing behavior comes from the androidx
 * FileProvider.
 */
package io.nordera.app;

import androidx.core.content.FileProvider;

public final class DirectUpdateFileProvider extends FileProvider {
}
