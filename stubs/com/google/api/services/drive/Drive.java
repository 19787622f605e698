// Stand-in for the Google Drive client. Drive cannot be reached from here, so the client keeps each
// account's app-data files (id, name, content) in a folder on this machine (system property
// drive.stub.dir, default ${java.io.tmpdir}/drive-stub) and lists, creates, updates, downloads and
// deletes them there.
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Drive {
    private final GoogleAccountCredential mCredential;

    Drive(GoogleAccountCredential credential) {
        mCredential = credential;
    }

    public static class Builder {
        private final GoogleAccountCredential mCredential;

        public Builder(Object transport, GsonFactory jsonFactory, GoogleAccountCredential credential) {
            mCredential = credential;
        }

        public Drive build() {
            return new Drive(mCredential);
        }
    }

    public Files files() {
        return new Files();
    }

    /** The signed-in account's app-data folder; each file is <id> (content) beside <id>.name. */
    java.io.File folder() throws IOException {
        String account = mCredential.getSelectedAccountName();
        if (account == null)
            throw new IOException("No account selected");
        java.io.File root = new java.io.File(System.getProperty("drive.stub.dir",
                new java.io.File(System.getProperty("java.io.tmpdir"), "drive-stub").getPath()), account);
        root.mkdirs();
        return root;
    }

    java.io.File content(String id) throws IOException {
        // Only ids of lowercase hex digits and hyphens, the form create gives out, are stored
        // here; any other id is reported as not found.
        if (id == null || !id.matches("[0-9a-f-]+"))
            throw new IOException("File not found: " + id);
        return new java.io.File(folder(), id);
    }

    File write(String id, File body, FileContent media) throws IOException {
        java.io.File target = content(id);
        try (InputStream in = new FileInputStream(media.getFile()); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        }
        // Only the body's name is kept beside the content, unlike Drive, which also keeps other
        // metadata such as parents or type.
        java.nio.file.Files.write(new java.io.File(folder(), id + ".name").toPath(), body.getName().getBytes(StandardCharsets.UTF_8));
        return new File().setId(id).setName(body.getName());
    }

    public class Files {
        public List list() {
            return new List();
        }

        public Create create(File body, FileContent media) {
            return new Create(body, media);
        }

        public Update update(String fileId, File body, FileContent media) {
            return new Update(fileId, body, media);
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public Delete delete(String fileId) {
            return new Delete(fileId);
        }

        public class List {
            private String mPageToken;

            /**
             * The spaces, fields and page size given here are ignored in this stub, unlike the
             * real client, which sends them with the request.
             */
            public List setSpaces(String spaces) {
                return this;
            }

            public List setFields(String fields) {
                return this;
            }

            public List setPageSize(Integer pageSize) {
                return this;
            }

            public List setPageToken(String pageToken) {
                mPageToken = pageToken;
                return this;
            }

            public String getPageToken() {
                return mPageToken;
            }

            public FileList execute() throws IOException {
                java.util.List<File> files = new ArrayList<>();
                // Every stored file is returned in one go, whatever page token was set.
                java.io.File[] names = folder().listFiles((dir, name) -> name.endsWith(".name"));
                if (names != null) {
                    for (java.io.File n : names) {
                        String id = n.getName().substring(0, n.getName().length() - ".name".length());
                        files.add(new File().setId(id)
                                .setName(new String(java.nio.file.Files.readAllBytes(n.toPath()), StandardCharsets.UTF_8)));
                    }
                }
                return new FileList(files);
            }
        }

        public class Create {
            private final File mBody;
            private final FileContent mMedia;

            Create(File body, FileContent media) {
                mBody = body;
                mMedia = media;
            }

            public File execute() throws IOException {
                // The new file's id is a random UUID made here, not an id assigned by Drive.
                return write(UUID.randomUUID().toString(), mBody, mMedia);
            }
        }

        public class Update {
            private final String mId;
            private final File mBody;
            private final FileContent mMedia;

            Update(String id, File body, FileContent media) {
                mId = id;
                mBody = body;
                mMedia = media;
            }

            public File execute() throws IOException {
                if (!content(mId).exists())
                    throw new IOException("File not found: " + mId);
                return write(mId, mBody, mMedia);
            }
        }

        public class Get {
            private final String mId;

            Get(String id) {
                mId = id;
            }

            public File execute() throws IOException {
                java.io.File name = new java.io.File(folder(), mId + ".name");
                if (!content(mId).exists())
                    throw new IOException("File not found: " + mId);
                return new File().setId(mId).setName(new String(java.nio.file.Files.readAllBytes(name.toPath()), StandardCharsets.UTF_8));
            }

            public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
                java.io.File file = content(mId);
                if (!file.exists())
                    throw new IOException("File not found: " + mId);
                java.nio.file.Files.copy(file.toPath(), out);
            }
        }

        public class Delete {
            private final String mId;

            Delete(String id) {
                mId = id;
            }

            public Void execute() throws IOException {
                java.io.File file = content(mId);
                if (!file.delete())
                    throw new IOException("File not found: " + mId);
                new java.io.File(folder(), mId + ".name").delete();
                return null;
            }
        }
    }
}
