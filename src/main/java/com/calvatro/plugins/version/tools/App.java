/*
 * Command-line entry point that either bumps the version in a Maven pom or, when the second
 * argument is "create", makes a git tag or a bugfix branch from that pom's version. Menu choices
 * are read as integers from standard input and mapped through CreateTypeEnum or
 * VersionUpdateStrategyEnum, and yes/no prompts gate each git step. The tag and branch flows read
 * the pom through PomUtils.getVersionFromPom and run git as external processes via executeCommand,
 * which runs in the JVM's working directory rather than the pom's folder. commitAndPush instead
 * drives git through JGit on an explicit .git directory.
 */
package com.calvatro.plugins.version.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class App
{
    /**
     * args[0] is a pom file or a folder holding pom.xml, and a missing args[0] throws before any
     * check. Both menus exit with -1 when the entered number matches no constant.
     */
    public static void main( String[] args ) {
        File file = new File(args[0]);
        if (!file.exists()) {
            System.out.println("path not exits " + file.getAbsolutePath());
            System.exit(-1);
        }
        if (args.length>1 && args[1].equals("create")) {
            System.out.println("please choose operate type:\r\n");
            System.out.println(CreateTypeEnum.getDesc());
            CreateTypeEnum createType = CreateTypeEnum.convertFromType(getInputInt());
            if (createType==null) {
                System.out.println("please choose correct operate type !!!");
                System.exit(-1);
            }

            switch (createType) {
                case TAG:
                    createTag(file);
                    break;
                case BUG_FIX_BRANCH:
                    createBugBranch(file);
                    break;
                default:
                    System.out.println(createType+" does not match any operate type");
            }

        } else {
            System.out.println("please choose update strategy:\r\n");
            System.out.println(VersionUpdateStrategyEnum.getDesc());
            VersionUpdateStrategyEnum strategy = VersionUpdateStrategyEnum.convertFromType(getInputInt());
            if (strategy==null) {
                System.out.println("please choose correct strategy !!!");
                System.exit(-1);
            }
            // On this path the pom is rewritten in place and no git command runs.
            PomUtils.updateProjectVersion(file.getAbsolutePath(), strategy);
        }
    }

    public static void createBugBranch(File file) {
        System.out.println("creating bugfix branch");
        Map<String,Object> pomMap  = PomUtils.getVersionFromPom(file.getAbsolutePath());
        if (pomMap == null || pomMap.get(PomUtils.VERSION_FIELD)==null) {
            System.out.println("tag not found in:"+file.getAbsolutePath()+" at "+PomUtils.VERSION_FIELD);
            return ;
        }
        String versionName = ((Element)pomMap.get(PomUtils.VERSION_FIELD)).getTextTrim();
        String versionNum = VersionUtils.getVersionFromString(versionName);
        // Only the first major.minor pair is kept: if versionNum is 1.2.3, find() matches 1.2 and
        // the branch becomes bug_1.2.x. A number with no dot in it stops here.
        Pattern pattern = Pattern.compile("(\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(versionNum);
        if (matcher.find()) {
            versionNum = matcher.group();
        } else {
            System.out.println("version number: "+versionNum+" not match d+.d+ skip create branch");
            return;
        }
        String branchName = "bug_"+versionNum+".x";
        // Any line from git branch -a that contains the name, local or remote, counts as an
        // existing branch. executeCommand returns stderr lines when stdout yields none, so a git
        // error message also makes this list non-empty and skips creation.
        List<String> currentBranches = executeCommand("git branch -a|grep "+branchName);
        if (currentBranches!=null && currentBranches.size()>0) {
            System.out.println("branch already exits, skip create branch " + branchName);
            return;
        } else {
            System.out.println("creating branch " + branchName);
        }

        // The pull's outcome is not checked, so the branch is cut from whatever HEAD is after it,
        // and checkout -b switches the working copy onto the new branch.
        executeCommand("git pull");
        executeCommand("git checkout -b "+branchName);
        if (chooseYesNo("do you want to push new branch "+branchName+" to git ?")) {
            executeCommand("git push origin "+branchName);
            // This listing only echoes the remote branch to the console as confirmation.
            executeCommand("git branch -r|grep "+branchName);
        }
    }

    public static void createTag(File file) {
        System.out.println("creating tag...");
        Map<String,Object> pomMap  = PomUtils.getVersionFromPom(file.getAbsolutePath());
        if (pomMap == null || pomMap.get(PomUtils.VERSION_FIELD)==null) {
            System.out.println("tag not found in:"+file.getAbsolutePath()+" at "+PomUtils.TAG_FIELD);
            return ;
        }
        String versionName = ((Element)pomMap.get(PomUtils.VERSION_FIELD)).getTextTrim();
        // More than one output line from the pull is taken as a sign of incoming changes, and the
        // user may then stop.
        List<String> pullResult = executeCommand("git pull");
        if (pullResult!=null && pullResult.size()>1) {
            if (!chooseYesNo("found remote updates do you want to create tag now ?")) {
                return;
            }
        }
        // A properties/tag.version value, when present, overrides the name derived from the
        // project version.
        String tagName = VersionUtils.getVersionFromString(versionName);
        if (pomMap.get(PomUtils.TAG_FIELD)!=null) {
            tagName = ((Element)pomMap.get(PomUtils.TAG_FIELD)).getTextTrim();
        }
        // 检测tag是否存在
        List<String> list = executeCommand("git tag -l "+tagName);
        if (list!=null && list.size()>0) {
            if (!chooseYesNo("tag "+tagName+ " already exits do you want to delete and retry?")) {
                return;
            }
        }
        // The delete runs even when no tag existed, so that a confirmed retry can recreate the
        // tag. git's complaint about a missing tag is only printed.
        executeCommand("git tag -d "+tagName);
        // Creates an annotated tag whose message carries the full version text and a
        // yyyyMMddHHmmss timestamp. executeCommand passes the quoted message as one argument.
        executeCommand("git tag -a "+ tagName +" -m \"auto create git tag by versionMange at  " + versionName+"-"+getDateStr()+"\"");

        if (chooseYesNo("do you want to push new tag "+tagName+ " to git?")) {
            executeCommand("git push origin "+ tagName);
        }
    }

    /**
     * Only Y or y returns true. Any other token, including yes, counts as no.
     */
    public static boolean chooseYesNo(String proceedMsg) {
        System.out.println(proceedMsg);
        System.out.println("please choose Y/N");
        Scanner scanner = new Scanner(System.in);
        String input = scanner.next();
        if (input.equalsIgnoreCase("Y")) {
            return true;
        }
        return false;
    }

    /**
     * gitDir must point at the .git directory itself, because it goes to setGitDir. Changes are
     * committed before the pull, so a pull that merges remote work leaves the commit unpushed and
     * asks for review. With skipPull the result stays null and control goes straight to the push
     * step. Any JGit failure surfaces as a RuntimeException.
     */
    public static void commitAndPush(String gitDir, boolean skipPull,boolean skipConfirm, String commitMessage) {
        if (!skipConfirm) {
            if (!chooseYesNo("Would you like to commit your updates?")) {
                return;
            }
        }
        try (Repository repository = getRepository(gitDir); Git git = new Git(repository)) {
            git.add().addFilepattern("pom.xml").call();
            App.perfectPrint("git add pom.xml");
            // Besides the root pom.xml, every modified file whose path ends in pom.xml, such as a
            // module pom, is staged.
            for (String path : git.status().call().getModified()) {
                if (path.endsWith("pom.xml")) {
                    git.add().addFilepattern(path).call();
                    App.perfectPrint("git add " + path);
                }
            }
            git.commit().setMessage(commitMessage).call();
            App.perfectPrint("git commit -m \""+commitMessage + "\"");
            PullResult pullResult = null;
            if (!skipPull) {
                    pullResult = git.pull().call();
                    App.perfectPrint("git pull");
            }
            // A push happens only when no pull ran, the pull was unsuccessful, or the merge
            // reported ALREADY_UP_TO_DATE.
            if (pullResult != null && pullResult.isSuccessful() && pullResult.getMergeResult().getMergeStatus() != MergeResult.MergeStatus.ALREADY_UP_TO_DATE) {
                System.out.println("found remote updates, please review updates before push!");
            } else {
                if (skipConfirm) {
                    git.push().call();
                    App.perfectPrint("git push");
                } else {
                    if (chooseYesNo("Would you like to push your updates?")) {
                        git.push().call();
                        App.perfectPrint("git push");
                    }
                }
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }
    /**
     * This overload always asks before committing and before pushing.
     */
    public static void commitAndPush(String gitDir, boolean skipPull,String commitMessage){
        commitAndPush(gitDir, skipPull,false,commitMessage);
    }


    /**
     * Runs the command without a shell. Text after a |grep marker is not piped; it is applied as a
     * plain substring filter on stdout lines. For example, git branch -a|grep bug_1.2.x runs git
     * branch -a and keeps only the lines containing bug_1.2.x. Results are printed and returned,
     * and any exception gives an empty list.
     */
    public static List<String> executeCommand(String command){
        try{
            System.out.println("executing command:"+command);
            String[] commands = command.split("\\|grep");
            // Double-quoted text stays one argument, as a git tag message needs.
            List<String> arguments = new ArrayList<String>();
            // Each match is either a quoted span, whose inner text without the quotes becomes one
            // argument, or a run of non-space characters.
            Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(commands[0]);
            while (matcher.find()) {
                arguments.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
            Process process = Runtime.getRuntime().exec(arguments.toArray(new String[0]));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ArrayList<String> results = new ArrayList<String>();
            String line;
            while( (line = reader.readLine()) != null) {
                if (commands.length>1) {
                    if (line.contains(commands[1].trim())) {
                        results.add(line);
                    }
                } else if (commands.length==1) {
                    results.add(line);
                }
            }
            // stderr is read only after stdout ends, and only when no stdout line was kept. As a
            // result, a filter that matches nothing also returns any error output.
            if (results.size()<=0) {
                reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                while( (line = reader.readLine()) != null) {
                    results.add(line);
                }
            }
            for (String result : results) {
                System.out.println(result);
            }
            // The exit status is not inspected, so callers judge success only by the returned
            // lines.
            process.waitFor();
            process.destroy();
            return results;
        }catch (Exception e){
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * An IOException is replaced by a RuntimeException that does not carry the cause.
     */
    public static Repository getRepository(String gitDir){
        try {
            return new FileRepositoryBuilder().setGitDir(new File(gitDir)).build();
        } catch (IOException e) {
            throw new RuntimeException("打开仓库失败");
        }
    }

    public static String getDateStr(){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(new Date());
    }

    /**
     * A new Scanner on System.in is created on each call. Non-numeric input throws
     * InputMismatchException, which main does not catch.
     */
    public static int getInputInt() {
        Scanner scanner = new Scanner(System.in);
        return scanner.nextInt();
    }
    public static void perfectPrint(String message){
        System.out.println(message);
    }


}
