/*
 * Builds and emails a disk-space report on a separate thread that the constructor starts as soon
 * as the fields are set. run() draws a chart image into a timestamp-named jpg and looks up the
 * mail sender bean through JNDI. It attaches the chart and two background images, then loads an
 * HTML template, preferring an edited copy under mailEdit over the bundled resource. It fills the
 * template's xx_Name_xx placeholders from the settings and from the three sizes given to the
 * constructor. Finally it sends the mail to the recipient list chosen by the report kind, deletes
 * the image and flushes the log.
 */
package com.melvitro.archive.spacekeeper;

import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.spacekeeper.SpaceKeeperSettings;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.log.base.Action;
import com.melvitro.notification.session.ejb.Attachment;
import com.melvitro.notification.session.interfaces.MailSenderEJBLocal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import spacekeeper.SpaceKeeperImg;

public class SpaceKeeperMail extends Thread
{
   private SpaceKeeperSettings settings;
   /**
    * Directory for edited copies of the mail template; the static block creates it once, when the
    * class loads.
    */
   private static File mailEdit = new File(SpaceKeeper.SpaceKeeperDir, "mailEdit");

   static
   {
      mailEdit.mkdirs();
   }

   /**
    * Report kind: "HighWater", "LowWater" or "CleanReport". Any other value leaves the log subject
    * at its default, keeps the recipient list null and keeps the mail subject empty.
    */
   private String lowOrHigh;

   private ArchiveLogMessage log = null;

   /**
    * oldFree is only passed to the chart; oldUsed and newUsed are only shown in a CleanReport,
    * each divided by 1024.
    */
   private float oldFree;
   private float oldUsed;
   private float newUsed;

   /**
    * @param lowOrHigh
    *           HighWater, LowWater or CleanReport
    */
   public SpaceKeeperMail(SpaceKeeperSettings settings, String lowOrHigh, float oldFree, float oldUsed, float newUsed)
   {
      this.oldFree = oldFree;
      this.oldUsed = oldUsed;
      this.newUsed = newUsed;

      // Default log subject; the branches below replace it for the three known kinds.
      log = new ArchiveLogMessage(Action.SPACE_KEEPER_MAIL, "Sample-Archive SpaceKeeperMail ");

      if (lowOrHigh.equals("HighWater"))
      {
         log.setSubject("Sample-Archive SpaceKeeperMail HighWater warning");
      }
      else if (lowOrHigh.equals("LowWater"))
      {
         log.setSubject("Sample-Archive SpaceKeeperMail LowWater warning");
      }
      else if (lowOrHigh.equals("CleanReport"))
      {
         log.setSubject("Sample-Archive SpaceKeeperMail CleanReport");
      }

      this.settings = settings;
      this.lowOrHigh = lowOrHigh;
      // start() comes after every field assignment because run() reads settings, lowOrHigh and the
      // sizes on the new thread.
      start();
   }

   public void run()
   {
      try
      {
         // Start time for the total duration logged at the end of the send.
         long stop = System.currentTimeMillis();
         // The chart file's name is also put into the HTML in place of xx_spacekeeperimage.jpg_xx,
         // so the template can refer to the attached image by name.
         File f = new File(SpaceKeeper.SpaceKeeperDir, "" + System.currentTimeMillis() + ".jpg");
         log.addInfo("create new SpaceKeeperMail");
         log.addInfo("create new SpaceKeeperImg");
         final SpaceKeeperImg img = new SpaceKeeperImg();

         try
         {
            log.addFinest("saveSpaceKeeperImg to : " + f.getAbsolutePath());
            // The low and high water settings are multiplied by 1024 before being passed; the two
            // int arguments are fixed values.
            img.saveSpaceKeeperImg(f, settings.getUsedStoreContainer().getSeriesContainer(), settings
                  .getUsedStoreContainer().getSeriesContainerName(), settings.getLowWater() * 1024.0F, settings
                  .getHighWater() * 1024.0F, 250, 450, oldFree);

            // The naming environment points at a JNP naming service on localhost:1099, and the
            // bean is then looked up under a java:app name.
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
            env.put("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
            env.put(Context.PROVIDER_URL, "localhost:1099");
            log.addFinest("create new InitialContext for MailSenderEJB  ");
            InitialContext ctx = new InitialContext(env);
            log.addFinest("PortableRemoteObject.narrow MailSenderEJBHome ");
            MailSenderEJBLocal bean = (MailSenderEJBLocal) PortableRemoteObject.narrow(ctx.lookup("java:app/mail/sender"), MailSenderEJBLocal.class);
            // Separate timer used only to log how long loading the template and replacing its
            // placeholders took.
            long stops = System.currentTimeMillis();
            // The generated image goes first, typed image/jpeg. The two background images are read
            // from mailnotifier relative to the working directory.
            ArrayList listAttach = new ArrayList();
            Attachment attach = new Attachment();
            attach.setContentType("image/jpeg");
            attach.setFile(f);
            listAttach.add(attach);
            attach = new Attachment();
            attach.setFile(new File("mailnotifier" + File.separatorChar + "bg_top.jpg"));
            listAttach.add(attach);
            attach = new Attachment();
            attach.setFile(new File("mailnotifier" + File.separatorChar + "bg.jpg"));
            listAttach.add(attach);
            log.addFinest("getResourceAsStream(spacekeeper.html) ");
            StringBuffer sb = new StringBuffer();
            // If neither the edited copy nor the bundled resource exists, in is null, so building
            // the reader throws and the outer catch logs the error; no mail is sent.
            InputStream in = getInput("img/spacekeeper.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            try
            {

               // Lines are joined with no separator and empty lines are dropped, so the template
               // cannot depend on its line breaks.
               String str = "";
               while (str != null)
               {
                  str = reader.readLine();
                  if (str != null && str.length() > 0)
                  {
                     sb.append(str);
                  }
               }
            }
            catch (Exception e)
            {
               // A read failure is only logged; whatever text was read so far is still used as the
               // mail body.
               log.addError("getInput Error : getResourceAsStream : ", e);
            }
            finally
            {
               try
               {
                  reader.close();
                  in.close();
               }
               catch (Exception e)
               {
                  // A failure while closing is only logged and does not stop the mail.
                  log.addError("close Input Error .. InputStream close : ", e);
               }
            }

            String ss = sb.toString();
            String[] mails = null;
            log.addFinest("start replace all html tags ...");
            // Each placeholder is replaced in the whole joined template. xx_StoreContainer_xx and
            // xx_SeriesContainerName_xx both receive the container name.
            ss = ss.replaceAll("xx_spacekeeperimage.jpg_xx", f.getName());
            ss = ss.replaceAll("xx_StoreContainer_xx", settings.getUsedStoreContainer().getSeriesContainerName());
            ss = ss.replaceAll("xx_SeriesContainerName_xx", settings.getUsedStoreContainer().getSeriesContainerName());
            ss = ss.replaceAll("xx_SeriesContainer_xx", settings.getUsedStoreContainer().getSeriesContainer());
            ss = ss.replaceAll("xx_SeriesContainerDsc_xx", settings.getUsedStoreContainer().getSeriesContainerDsc());
            ss = ss.replaceAll("xx_IsStorageContainer_xx", settings.getUsedStoreContainer().isStorageContainer() + "");
            ss = ss.replaceAll("xx_HighWater_xx", settings.getHighWater() + "");
            ss = ss.replaceAll("xx_LowWater_xx", settings.getLowWater() + "");
            // Cuts the number's text to at most two decimals without rounding; for example
            // "123.456789" has its dot at index 3 and length 10, which is more than 6, so it
            // becomes "123.45", while "12.5" stays unchanged.
            String val = settings.getDiskSize() + "";
            if (val.indexOf(".") != -1)
            {
               val = val.substring(0, ((val.length() > (val.indexOf(".") + 3)) ? val.indexOf(".") + 3 : val.length()));
            }
            ss = ss.replaceAll("xx_DiskSize_xx", val);
            val = settings.getDiskUsed() + "";
            if (val.indexOf(".") != -1)
            {
               val = val.substring(0, ((val.length() > (val.indexOf(".") + 3)) ? val.indexOf(".") + 3 : val.length()));
            }
            ss = ss.replaceAll("xx_DiskUsed_xx", val);
            val = settings.getDiskFree() + "";
            if (val.indexOf(".") != -1)
            {
               val = val.substring(0, ((val.length() > (val.indexOf(".") + 3)) ? val.indexOf(".") + 3 : val.length()));
            }
            ss = ss.replaceAll("xx_DiskFree_xx", val);
            ss = ss.replaceAll("xx_NightlyCheck_xx", settings.isUseNightlyCheck() + "");
            ss = ss.replaceAll("xx_NoDelete_xx", settings.isNoDelete() + "");
            // Hour and minute are joined with a dot and no zero padding, so hour 2 and minute 5
            // give "2.5".
            ss = ss.replaceAll("xx_NightlyStart_xx", settings.getNightlyCheckStartHour() + "."
                  + settings.getNightlyCheckStartMin());
            ss = ss.replaceAll("xx_NightlyEnd_xx", settings.getNightlyCheckEndHour() + "."
                  + settings.getNightlyCheckEndMin());
            // Recipient lists appear as "a, b, " with a trailing separator, or as "null" when the
            // list is null.
            ss = ss.replaceAll("xx_LowWaterEMails_xx", stringAtoString(settings.getLowWaterEMails()));
            ss = ss.replaceAll("xx_HighWaterEMails_xx", stringAtoString(settings.getHighWaterEMails()));
            ss = ss.replaceAll("xx_CleanReportEMails_xx", stringAtoString(settings.getCleanReportEMails()));

            log.addFine("SpaceKeeperMail load html replaceAll tags in " + (System.currentTimeMillis() - stops));
            // Each kind picks its recipient list and builds its subject from a configured prefix
            // plus the container name. The two warning kinds blank out the three delete-size
            // placeholders.
            String sub = "";
            if (lowOrHigh.equals("HighWater"))
            {
               mails = settings.getHighWaterEMails();
               sub = DcmDeviceCfg.getInstance().getSpaceKeeperHighSub()
                     + settings.getUsedStoreContainer().getSeriesContainerName();
               ss = ss.replaceAll("xx_lowORHigh_xx", "HighWater warning ");
               ss = ss.replaceAll("xx_BeforeDelete_xx", "");
               ss = ss.replaceAll("xx_AfterDelete_xx", "");
               ss = ss.replaceAll("xx_Deleted_xx", "");
            }
            else if (lowOrHigh.equals("LowWater"))
            {
               mails = settings.getLowWaterEMails();
               sub = DcmDeviceCfg.getInstance().getSpaceKeeperlowSub()
                     + settings.getUsedStoreContainer().getSeriesContainerName();
               ss = ss.replaceAll("xx_lowORHigh_xx", "LowWater warning ");
               ss = ss.replaceAll("xx_BeforeDelete_xx", "");
               ss = ss.replaceAll("xx_AfterDelete_xx", "");
               ss = ss.replaceAll("xx_Deleted_xx", "");
            }
            else if (lowOrHigh.equals("CleanReport"))
            {
               mails = settings.getCleanReportEMails();
               sub = DcmDeviceCfg.getInstance().getSpaceKeeperCleanSub()
                     + settings.getUsedStoreContainer().getSeriesContainerName();
               ss = ss.replaceAll("xx_lowORHigh_xx", "CleanReport");
               // With oldUsed 5120 and newUsed 3072, the before, after and deleted values are
               // "5.0", "3.0" and "2.0", each cut to two decimals as above.
               String usedb = oldUsed / 1024 + "";
               if (usedb.indexOf(".") != -1)
               {
                  usedb = usedb.substring(0, ((usedb.length() > (usedb.indexOf(".") + 3)) ? usedb.indexOf(".") + 3 : usedb.length()));
               }
               ss = ss.replaceAll("xx_BeforeDelete_xx", usedb);
               usedb = newUsed / 1024 + "";
               if (usedb.indexOf(".") != -1)
               {
                  usedb = usedb.substring(0, ((usedb.length() > (usedb.indexOf(".") + 3)) ? usedb.indexOf(".") + 3 : usedb.length()));
               }
               ss = ss.replaceAll("xx_AfterDelete_xx", usedb);
               usedb = (oldUsed - newUsed) / 1024 + "";
               if (usedb.indexOf(".") != -1)
               {
                  usedb = usedb.substring(0, ((usedb.length() > (usedb.indexOf(".") + 3)) ? usedb.indexOf(".") + 3 : usedb.length()));
               }
               ss = ss.replaceAll("xx_Deleted_xx", usedb);
            }
            log.addInfo("sendHtmlMail ...");
            log.addInfo("mails : " + stringAtoString(mails));
            log.addInfo("sub : " + sub);
            log.addFinest("mail : " + ss);
            // The array keeps the list order: the chart first, then the two background images.
            bean.sendHtmlMail(mails, sub, ss, (Attachment[]) listAttach.toArray(new Attachment[listAttach
                  .size()]));

         }
         catch (Exception e)
         {
            log.addError("SpaceKeeperMail sendHtmlMail error : ", e);
         }

         // Runs whether the send succeeded or not, because the catch above logs and swallows every
         // failure in the send block.
         if (f.delete())
         {
            log.addFinest("SpaceKeeperMail delete attachment file >" + f.getAbsolutePath());
         }
         else
         {
            log.addWarn("ERROR SpaceKeeperMail failed to delete attachment file >" + f.getAbsolutePath());
         }

         log.addFine("SpaceKeeperMail send all done in >" + (System.currentTimeMillis() - stop));
      }
      finally
      {
         // The collected log entries are written once, even if something outside the inner try
         // throws.
         log.log();
      }
   }

   /**
    * Returns the edited copy under mailEdit if it exists. Otherwise it creates that copy's parent
    * directories and opens the resource relative to this class's package, because the name has no
    * leading slash; that call returns null when the resource is absent.
    */
   private InputStream getInput(String name) throws Exception
   {
      File f = new File(mailEdit, name);
      if (!f.exists())
      {
         f.getParentFile().mkdirs();
         InputStream in = getClass().getResourceAsStream(name);
         return in;
      }
      else
      {
         return new FileInputStream(f);
      }
   }

   /**
    * Joins each element followed by ", " and returns "null" for a null array; an empty array gives
    * an empty string.
    */
   private String stringAtoString(String[] args)
   {
      if (args == null)
         return "null";

      String s = "";
      for (int i = 0; i < args.length; i++)
      {
         s += args[i] + ", ";
      }
      return s;
   }

}
