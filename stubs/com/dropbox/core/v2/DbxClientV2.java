// Stand-in for the Dropbox SDK. The Dropbox service cannot be reached from here, so the client keeps
// the app folder in a folder on this machine (system property dropbox.stub.dir, default
// ${java.io.tmpdir}/dropbox-stub) and does the real listing, upload, download and delete there.
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DbxClientV2 {
    private final DbxCredential mCredential;
    private final Files mFiles = new Files();

    public DbxClientV2(DbxRequestConfig config, DbxCredential credential) {
        mCredential = credential;
    }

    public DbxClientV2(DbxRequestConfig config, String accessToken) {
        this(config, new DbxCredential(accessToken, null, null, null));
    }

    /** The app folder on this machine. */
    static File root() {
        File root = new File(System.getProperty("dropbox.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath()));
        root.mkdirs();
        return root;
    }

    public Files files() {
        return mFiles;
    }

    /** A new access token, valid for four hours; needs the refresh token. */
    public DbxRefreshResult refreshAccessToken() throws DbxException {
        if (mCredential.getRefreshToken() == null)
            throw new DbxException("No refresh token");
        // The new token is a random string made on this machine, unlike the real SDK, which asks
        // the Dropbox token endpoint for one.
        return new DbxRefreshResult(UUID.randomUUID().toString(), System.currentTimeMillis() + 4 * 60 * 60 * 1000L);
    }

    public static class Files {
        private File resolve(String path) throws DbxException {
            // Paths are lowercased before they reach the folder, so names that differ only in case
            // land on the same file, as Dropbox paths are case-insensitive.
            File file = new File(root(), path.toLowerCase());
            try {
                if (!file.getCanonicalPath().startsWith(root().getCanonicalPath()))
                    throw new DbxException("Invalid path: " + path);
            } catch (IOException e) {
                throw new DbxException(e.getMessage());
            }
            return file;
        }

        public ListFolderResult listFolder(String path) throws DbxException {
            File folder = resolve(path);
            List<Metadata> entries = new ArrayList<>();
            File[] files = folder.listFiles();
            // Every entry comes back in one result, unlike the real listing, which can be paged
            // through a cursor.
            if (files != null) {
                for (File f : files) {
                    String lower = (path + "/" + f.getName()).toLowerCase();
                    entries.add(new Metadata(f.getName(), lower.startsWith("/") ? lower : "/" + lower));
                }
            } else if (!path.isEmpty()) {
                throw new DbxException("path/not_found/: " + path);
            }
            return new ListFolderResult(entries);
        }

        public Downloader download(String path) throws DbxException {
            final File file = resolve(path);
            if (!file.isFile())
                throw new DbxException("path/not_found/: " + path);
            return new Downloader(file);
        }

        public Metadata delete(String path) throws DbxException {
            File file = resolve(path);
            if (!file.exists() || !file.delete())
                throw new DeleteErrorException("path_lookup/not_found/: " + path);
            return new Metadata(file.getName(), path.toLowerCase());
        }

        public UploadBuilder uploadBuilder(String path) {
            return new UploadBuilder(this, path);
        }
    }

    public static class Downloader {
        private final File mFile;

        Downloader(File file) {
            mFile = file;
        }

        public Metadata download(OutputStream out) throws DbxException, IOException {
            try (InputStream in = new FileInputStream(mFile)) {
                copy(in, out);
            }
            // The returned path is only the lowercased file name, not the full lowercased path the
            // real download metadata carries.
            return new Metadata(mFile.getName(), mFile.getName().toLowerCase());
        }
    }

    public static class UploadBuilder {
        private final Files mFiles;
        private final String mPath;
        private WriteMode mMode = WriteMode.ADD;

        UploadBuilder(Files files, String path) {
            mFiles = files;
            mPath = path;
        }

        public UploadBuilder withMode(WriteMode mode) {
            mMode = mode;
            return this;
        }

        public Metadata uploadAndFinish(InputStream in) throws DbxException, IOException {
            File file = mFiles.resolve(mPath);
            if (file.exists() && mMode != WriteMode.OVERWRITE)
                throw new DbxException("path/conflict/file: " + mPath);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return new Metadata(file.getName(), mPath.toLowerCase());
        }
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
    }
}
