/*
 * Decides whether a sync request may go ahead and maps a client's relative file name to a file on
 * the server. isAcceptable requires a project and folder name and a user that the user manager
 * returns for the login and password. getAbsoluteFile checks the names and resolves dynamic files
 * through ProjectManager. Otherwise it builds a path under the user's project folder or
 * repository, checks that the path stays inside the expected base, and passes it through
 * FileRedirectorHolder before returning it.
 */
package com.velronia.syncrify.contract;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.fileredirect.FileRedirectorHolder;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.transfer.ProtocolResponse;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.NameValidator;
import com.velronia.syncrify.util.SettingsStore;

import java.io.File;
import java.io.IOException;

/**
 * The default Sync Manager.
 */
public class DefaultSyncManager implements SyncManager
{

    @Override
    public boolean isAcceptable(String userLogin, String password, String projectName, String clientIP, String folderName, StringBuffer sb)
    {

        // Both names are required before any authentication is tried; the reason goes into sb for
        // the caller.
        if( projectName == null || folderName == null )
        {
            sb.append (unnamed.G.L(""));
            return false;
        }

        // Authenticates the user, a user holder is returned on success
        DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userLogin, password);

        // Acceptance rests only on the returned holder being non-null.
        if( userHolder != null )
        {
            return true;
        }
        sb.append (unnamed.G.L(""));
        return false;
        
    }
    
    @Override
    public File getAbsoluteFile( final String userLogin, final String projectName, final String folderName, String relativeFileName, SMFileType fileType )
        {
        File file = null;

        // Separators are converted before the name is joined into any path below.
        relativeFileName = ProtocolResponse.convertSeparators( relativeFileName, 1 );

        if( !NameValidator.isValidName (projectName)) {
            LoggingFW.log( 40000, this, unnamed.G.L("") + projectName + unnamed.G.L(""));
            return null;
        }

        if( !NameValidator.isValidName (folderName)) {
            LoggingFW.log( 40000, this, unnamed.G.L("") + folderName + unnamed.G.L(""));
            return null;
        }

        // The user must exist; it is fetched without a password, and a null holder yields no file.
        DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(userLogin, null);
        if( uh == null )
        {
            return null;
        }
        
        // Resolve file based on the "dynamic" folder system
        if( fileType == SyncManager.SMFileType.dynamic )
        {
            // Dynamic files are returned as ProjectManager resolves them, before any folder is
            // created.
            file = ProjectManager.getInstance().resolveFile(userLogin, folderName, relativeFileName );
            return file;
        }

        // Assume "static" for all other cases
        File repository = SettingsStore.getInstance().getOrCreateFolder(userLogin, projectName );        
        File parentFile = repository;
        // Falls back to the user's full repository path when the settings store gives no project
        // folder.
        if( parentFile == null )
        {
            File entireRepositoryPath = uh.getFullRepositoryPath();
            parentFile = entireRepositoryPath;
        }

        // Create the base folder if it is missing
        if( !parentFile.exists() )
        {
            parentFile.mkdirs();
        }
        // Checked again because mkdirs may fail; a base that still does not exist yields null.
        if( !parentFile.exists() )
        {
            LoggingFW.log( 40000, this, unnamed.G.L("") + parentFile.getAbsolutePath() + unnamed.G.L(""));
            return null;
        }

        File theFile = null;
        if( repository != null )
        {
            theFile = new File( repository, folderName + FileUtil.FILE_SEPARATOR + relativeFileName);
            // Rejects names that climb out of the folder, such as "../other".
            if( !isWithin( new File( repository, folderName ), theFile ) )
            {
                LoggingFW.log( 40000, this, "Invalid file name: " + relativeFileName );
                return null;
            }
            File fr = FileRedirectorHolder.getInstance().redirect(theFile);
            return fr;
        }
        else
        {
            theFile = new File( parentFile, FileUtil.FILE_SEPARATOR + projectName + FileUtil.FILE_SEPARATOR + folderName + FileUtil.FILE_SEPARATOR + relativeFileName );        
            // Here the containment base is parent/project/folder, matching the extra project level
            // in the path above.
            if( !isWithin( new File( parentFile, projectName + FileUtil.FILE_SEPARATOR + folderName ), theFile ) )
            {
                LoggingFW.log( 40000, this, "Invalid file name: " + relativeFileName );
                return null;
            }
            File fr = FileRedirectorHolder.getInstance().redirect(theFile);
            return fr;
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. Example: base
     * /r/docs and file /r/docs/../etc/x become /r/docs and /r/etc/x; the file lacks the prefix
     * /r/docs/ and fails. The added separator also keeps /r/docs2/x out. A file equal to the base
     * passes, and any IOException counts as outside.
     */
    private static boolean isWithin( File base, File file )
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
            return filePath.equals( basePath ) || filePath.startsWith( prefix );
        }
        catch( IOException ioe )
        {
            return false;
        }
    }
}
