/*
 * Loads a remote-control layout from JSON, read either from downloaded files under files/Remote or
 * from the APK assets. button_actions become named CommandSets, and the grid, d-pad and special
 * panels become Favorite buttons of a MediaGroup, linked to those sets or to plain key-code sets.
 * The group is then stored on SoftController or handed to the ControllerListener with icon paths.
 * load() queues requests: one layout loads on a background thread while one newer request waits.
 * Every load ends by calling loadNext, success or failure.
 */
package com.torvonix.softcontroller.action;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.torvonix.softcontroller.VendorProperties;
import com.torvonix.softcontroller.analytics.AnalyticsTracker;
import com.torvonix.softcontroller.listener.ControllerListener;
import com.torvonix.softcontroller.ui.Favorite;
import com.torvonix.softcontroller.ui.MediaGroup;
import com.torvonix.softcontroller.lib.core.SoftController;
import com.torvonix.softcontroller.model.CommandSet;
import com.torvonix.softcontroller.model.Settings2;
import com.torvonix.softcontroller.model.SourceType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteLoader
{

	private static String TAG = "LoadRemote";
	/**
	 * Named command sets from the current layout's button_actions. The map is filled before the
	 * panels are parsed so buttons can link to its sets, then cleared after each load.
	 */
	private static HashMap<String, CommandSet> actionsByName = new HashMap<String, CommandSet>();

	/**
	 * The layout loading now and the one waiting. An empty currentName means idle, and a newer
	 * request replaces the waiting one.
	 */
	private static String currentName = null;
	private static String pendingName = null;
	private static ControllerListener listener = null;
	/**
	 * The vendor id seen at the last load. It starts at -1, so the first load with a known vendor
	 * also queues default_remote.
	 */
	private static int vendorId = -1;

	public synchronized static void load(Context context, String layoutName)
	{
		// Example: with vendorId -1 and the controller reporting 7, default_remote starts loading
		// and layoutName waits behind it. If a load is already running, layoutName then replaces
		// default_remote in the waiting slot.
		if (vendorId != currentVendor(context))
		{
			vendorId = currentVendor(context);
			queueRemote(context, "default_remote");
		}
		queueRemote(context, layoutName);
	}

	/**
	 * Called only from load(), under its class lock.
	 */
	private static void queueRemote(Context context, String layoutName)
	{
		if (TextUtils.isEmpty(currentName))
		{
			currentName = layoutName;
			loadInBackground(context, currentName);
		}
		else
		{
			pendingName = layoutName;
		}
	}

	/**
	 * This takes the same class lock as load(), so a finishing thread and a new request cannot
	 * both claim the idle state.
	 */
	private synchronized static void loadNext(Context context)
	{
		if (!TextUtils.isEmpty(pendingName))
		{
			currentName = pendingName;
			pendingName = null;
			loadInBackground(context, currentName);
		}
		else
		{
			currentName = pendingName = null;
		}
	}

	public static void setListener(ControllerListener listener)
	{
		RemoteLoader.listener = listener;
	}

	private static Thread loadThread;

	private static void loadInBackground(final Context context, final String name)
	{
		try
		{

			// Any earlier load thread is interrupted and dropped before this one starts.
			if (loadThread != null)
			{
				loadThread.interrupt();
				loadThread = null;
			}
			loadThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						InputStream stream;
						MediaGroup group = new MediaGroup();
						AssetManager am = context.getAssets();
						String layout = name;
						if (TextUtils.isEmpty(layout))
						{
							layout = "default_remote";
						}
						ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
						// The vendor folder comes from the manifest meta-data vendorId and is
						// overridden by the controller's STB vendor id when that is above zero.
						// Missing meta-data throws into the outer catch, which moves to the next
						// layout.
						String remoteFromvendorFolder = ai.metaData.get("vendorId").toString().trim();
						String remoteGetVendorFolderpath = context.getFilesDir().getAbsolutePath() + File.separator + "Remote" + File.separator + remoteFromvendorFolder;
						if (SoftController.getInstance(context).getStbVendorId() > 0)
						{
							remoteFromvendorFolder = String.valueOf(SoftController.getInstance(context).getStbVendorId());
							remoteGetVendorFolderpath = context.getFilesDir().getAbsolutePath() + File.separator + "Remote" + File.separator + remoteFromvendorFolder;
						}
						String remoteFromDpiFolder = TAG;
						// The density folder is only checked for existence; the JSON itself is
						// read from the vendor folder.
						String remoteGetlayoutFolderpath = context.getFilesDir().getAbsolutePath() + File.separator + "Remote" + File.separator + SoftController.getDensityBucket(context);
						File remoteVendorFolderFile = new File(remoteGetVendorFolderpath);
						File remoteLayoutFolderFile = new File(remoteGetlayoutFolderpath);
						// Downloaded files are used only when the vendor and density folders both
						// exist as directories. Every other branch reads from assets.
						if (remoteVendorFolderFile.exists())
						{
							boolean isremoteVendorFolder = remoteVendorFolderFile.isDirectory();
							if (isremoteVendorFolder)
							{
								if (remoteLayoutFolderFile.exists())
								{
									boolean isremoteLayoutFolder = remoteLayoutFolderFile.isDirectory();
									if (isremoteLayoutFolder)
									{
										// A null listing means the vendor folder could not be
										// read, and the layout is taken from assets.
										String[] remoteArray = remoteVendorFolderFile.list();
										if (remoteArray != null)
										{
											List<String> remoteList = Arrays.asList(remoteArray);
											// The requested layout's file is tried first, then the
											// vendor folder's default_remote.json, then assets.
											// Only the first case sends a layout analytics event.
											if (remoteList.contains(layout + ".json"))
											{
												AnalyticsTracker.getInstance();
												AnalyticsTracker.sendAppLayoutEvent(layout);
												remoteFromDpiFolder = TAG;
												File f1 = new File(remoteGetVendorFolderpath + File.separator + layout + ".json");
												stream = new FileInputStream(f1);
											}
											else
											{
												remoteFromDpiFolder = TAG;
												if (remoteList.contains("default_remote.json"))
												{
													remoteFromDpiFolder = TAG;
													File f1 = new File(remoteGetVendorFolderpath + File.separator + "default_remote.json");
													stream = new FileInputStream(f1);
												}
												else
												{
													try
													{
														// Assets are tried first with the chosen vendor and,
														// if opening fails, with the meta-data vendor. A
														// second failure reaches the outer catch.
														String configurationPath = resolvePath(layout, am, remoteFromvendorFolder);
														stream = am.open(configurationPath);
													}
													catch (Exception e)
													{
														String configurationPath = resolvePath(layout, am, ai.metaData.get("vendorId").toString().trim());
														stream = am.open(configurationPath);
													}
												}
											}
										}
										else
										{
											remoteFromDpiFolder = TAG;
											try
											{
												String configurationPath = resolvePath(layout, am, remoteFromvendorFolder);
												stream = am.open(configurationPath);
											}
											catch (Exception e)
											{
												String configurationPath = resolvePath(layout, am, ai.metaData.get("vendorId").toString().trim());
												stream = am.open(configurationPath);
											}
										}
									}
									else
									{
										remoteFromDpiFolder = TAG;
										try
										{
											String configurationPath = resolvePath(layout, am, remoteFromvendorFolder);
											stream = am.open(configurationPath);
										}
										catch (Exception e)
										{
											String configurationPath = resolvePath(layout, am, ai.metaData.get("vendorId").toString().trim());
											stream = am.open(configurationPath);
										}
									}
								}
								else
								{
									remoteFromDpiFolder = TAG;
									try
									{
										String configurationPath = resolvePath(layout, am, remoteFromvendorFolder);
										stream = am.open(configurationPath);
									}
									catch (Exception e)
									{
										String configurationPath = resolvePath(layout, am, ai.metaData.get("vendorId").toString().trim());
										stream = am.open(configurationPath);
									}

								}
							}
							else
							{
								remoteFromDpiFolder = TAG;
								try
								{
									String configurationPath = resolvePath(layout, am, remoteFromvendorFolder);
									stream = am.open(configurationPath);
								}
								catch (Exception e)
								{
									String configurationPath = resolvePath(layout, am, ai.metaData.get("vendorId").toString().trim());
									stream = am.open(configurationPath);
								}

							}
						}
						else
						{
							remoteFromDpiFolder = TAG;
							try
							{
								String configurationPath = resolvePath(layout, am, remoteFromvendorFolder);
								stream = am.open(configurationPath);
							}
							catch (Exception e)
							{
								String configurationPath = resolvePath(layout, am, ai.metaData.get("vendorId").toString().trim());
								stream = am.open(configurationPath);
							}

						}
						byte[] buffer;
						try {
							// The buffer is sized by available(), filled by a single read call,
							// and decoded as UTF-8.
							buffer = new byte[stream.available()];
							stream.read(buffer);
						} finally {
							stream.close();
						}
						String json = new String(buffer, "UTF-8");

						JSONObject jObj = new JSONObject(json.toString());
						// Header keys go into MediaGroup fields with different names: version to
						// name, vendor to description, date to url, asset_revision_no to imageUrl,
						// comments to category, app_package to iconUrl, sos_button_key to id.
						if (jObj.has("version"))
						{
							group.name = jObj.getString("version");
						}
						if (jObj.has("vendor"))
						{
							group.description = jObj.getString("vendor");
						}
						if (jObj.has("date"))
						{
							group.url = jObj.getString("date");
						}
						if (jObj.has("asset_revision_no"))
						{
							group.imageUrl = jObj.getString("asset_revision_no");
						}
						if (jObj.has("comments"))
						{
							group.category = jObj.getString("comments");
						}
						if (jObj.has("app_package"))
						{
							group.iconUrl = jObj.getString("app_package");
						}
						if (jObj.has("sos_button_key"))
						{
							group.id = jObj.getString("sos_button_key");
						}
						// Actions are parsed before the panels because parseButtons looks them up
						// by key in actionsByName.
						if (jObj.has("button_actions"))
						{
							try
							{
								JSONObject actionsGroup = jObj.getJSONObject("button_actions");
								Iterator<String> iterator = actionsGroup.keys();
								while (iterator.hasNext())
								{
									String key = iterator.next();
									CommandSet action = new CommandSet();
									JSONObject jsonAction = actionsGroup.getJSONObject(key);
									// class_type becomes the set's name, which ActionProcessor
									// turns into a SourceType to pick the action class. Sets
									// without time_interval get "0".
									action.name = jsonAction.getString("class_type");
									if (jsonAction.has("time_interval"))
									{
										action.description = jsonAction.getString("time_interval");
									}
									else
									{
										action.description = "0";
									}
									// getJSONArray throws when pre_action or post_action is
									// missing. The catch below then stops parsing, and sets
									// already stored are kept.
									JSONArray prevCommands = jsonAction.getJSONArray("pre_action");
									if (prevCommands != null)
									{
										// A null result means the whole list failed to parse, so
										// this set gets no commands from it.
										CommandSet.Command[] commands = parseActions(prevCommands);
										if (commands != null)
										{
											for (CommandSet.Command command : commands)
											{
												action.addStartCommand(command);
											}
										}
									}

									JSONArray postCommands = jsonAction.getJSONArray("post_action");
									if (postCommands != null)
									{
										CommandSet.Command[] commands = parseActions(postCommands);
										if (commands != null)
										{
											for (CommandSet.Command command : commands)
											{
												action.addEndCommand(command);
											}
										}
									}
									actionsByName.put(key, action);
								}
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
						// grid_panel buttons become primary items, dpad_panel buttons secondary
						// items together with the panel type, and special_buttons extra items.
						// Each is keyed by its id.
						if (jObj.has("grid_panel"))
						{
							JSONObject panelObj = jObj.getJSONObject("grid_panel");
							if (panelObj.has("buttons"))
							{
								Favorite[] items = parseButtons(panelObj.getJSONArray("buttons"));
								if (items != null)
								{
									for (Favorite item : items)
									{
										group.addItem(item.title, item);
									}
								}
							}
						}
						if (jObj.has("dpad_panel"))
						{
							JSONObject dpad = jObj.getJSONObject("dpad_panel");
							if (dpad.has("type"))
							{
								group.type = dpad.getString("type");
							}
							if (dpad.has("buttons"))
							{
								Favorite[] items = parseButtons(dpad.getJSONArray("buttons"));
								if (items != null)
								{
									for (Favorite item : items)
									{
										group.addSecondaryItem(item.title, item);
									}
								}
							}
						}

						if (jObj.has("special_buttons"))
						{
							JSONObject panelObj = jObj.getJSONObject("special_buttons");
							if (panelObj.has("buttons"))
							{
								Favorite[] items = parseButtons(panelObj.getJSONArray("buttons"));
								if (items != null)
								{
									for (Favorite item : items)
									{
										group.addExtraItem(item.title, item);
									}
								}
							}
						}

						// A group with app_package "default" replaces extraData and is still
						// passed to the listener. Any other group is stored only when nothing is
						// attached yet (extraData), and in that case it is not passed on.
						if ("default".equals(group.iconUrl))
						{
							SoftController.getInstance(context).extraData = group;
						}
						if (SoftController.getInstance(context).extraData == null)
						{
							SoftController.getInstance(context).extraData = group;
						}
						else if (listener != null)
						{
							HashMap<String, String> iconPaths = null;
							// Default layouts are passed without icon paths. Others get a map from
							// loadIcons, which also sets the SOS key and image.
							if (TextUtils.isEmpty(layout) || "default_remote".equals(layout))
							{
								listener.onLayoutLoaded(group, null);
							}
							else
							{
								iconPaths = loadIcons(context, layout, group);
								listener.onLayoutLoaded(group, iconPaths);
							}
						}

						// The map is cleared so a later layout never links its buttons to this
						// layout's actions.
						actionsByName.clear();

						// The next queued layout starts once this load ends; a failed load moves
						// on in the catch below.
						loadNext(context);

					}
					catch (Exception e2)
					{
						// A missing file or bad JSON skips delivery, and the loader still moves on
						// to the next layout.
						e2.printStackTrace();
						loadNext(context);
					}
				}
			});
			loadThread.start();
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
			loadNext(context);
		}
	}

	/**
	 * Builds an asset path: app_layouts/<layout>/remote_configuration.json when assets/app_layouts
	 * lists a folder with the layout's name, otherwise <vendorId>/default_remote.json. Example:
	 * vendor "12" with an unlisted layout gives "12/default_remote.json". If listing throws, the
	 * bare "default_remote.json" is returned.
	 */
	private static String resolvePath(String layout, AssetManager am, String vendorId)
	{
		String defaultConfiguratinFromVendor = "default_remote.json";
		new StringBuilder("OttFragment getLocalPathForPackage() : Before : ").append(System.currentTimeMillis());
		String path = defaultConfiguratinFromVendor;
		try
		{
			String appLayoutsConfigurationFile = "remote_configuration.json";
			if (!TextUtils.isEmpty(layout) && Arrays.asList(am.list("app_layouts")).contains(layout))
			{
				new StringBuilder("Layout : ").append(layout).append(" Layout ");
				path = "app_layouts/" + layout + "/" + appLayoutsConfigurationFile;
			}

			// A layout folder whose name contains default_remote is also redirected to the
			// vendor's file.
			if (path.contains("default_remote"))
			{
				path = vendorId + File.separator + "default_remote.json";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		new StringBuilder("OttFragment getLocalPathForPackage() : After : ").append(System.currentTimeMillis());
		return path;
	}

	/**
	 * Turns each JSON entry into a Command. Keys are checked in a fixed order, so a later key
	 * overwrites the name an earlier one set. Example: {"delay":"100","code":"23"} gives name
	 * "code" and value "23". Any error returns null for the whole array.
	 */
	private static CommandSet.Command[] parseActions(JSONArray actions)
	{
		try
		{
			CommandSet.Command[] items = new CommandSet.Command[actions.length()];
			int i = 0;
			for (int j = 0; j < actions.length(); j++)
			{
				CommandSet.Command item = new CommandSet.Command();
				JSONObject jsonItem = actions.getJSONObject(j);
				if (jsonItem.has("delay"))
				{
					item.name = "delay";
					item.value = jsonItem.getString("delay");
				}
				if (jsonItem.has("code"))
				{
					item.name = "code";
					item.value = jsonItem.getString("code");
				}
				if (jsonItem.has("char_code"))
				{
					item.name = "char_code";
					item.value = jsonItem.getString("char_code");
				}
				if (jsonItem.has("method"))
				{
					item.name = "method";
					item.value = jsonItem.getString("method");
				}
				// action replaces only the name and keeps any value set above.
				if (jsonItem.has("action"))
				{
					new StringBuilder("Action :: ").append(jsonItem.getString("action"));
					item.name = jsonItem.getString("action");
				}

				// clear sets the name, and marks the command optional only for the string "true".
				if (jsonItem.has("clear"))
				{
					item.name = "clear";
					String clear = jsonItem.getString("clear");
					if (clear.equals("true"))
					{
						item.optional = true;
					}
					else
					{
						item.optional = false;
					}
				}
				items[i++] = item;
			}
			return items;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * A plain command set that sends one key code.
	 */
	private static CommandSet keyCodeSet(String code)
	{
		CommandSet set = new CommandSet();
		// VANILLA makes ActionFactory build a CommandRunner for this set.
		set.name = SourceType.VANILLA.value;

		CommandSet.Command command = new CommandSet.Command();
		command.name = CommandSet.Command.CommandType.CODE.keyword;
		command.value = code;

		set.addEndCommand(command);
		return set;
	}

	/**
	 * Builds one Favorite per JSON button. id becomes its title and res its icon name (artist),
	 * which loadIcons later resolves. id, res and click are required; any error returns null, so
	 * the panel adds no items.
	 */
	private static Favorite[] parseButtons(JSONArray rawItems)
	{
		try
		{
			Favorite[] items = new Favorite[rawItems.length()];
			for (int i = 0; i < rawItems.length(); i++)
			{
				JSONObject rawItem = rawItems.getJSONObject(i);
				Favorite item = new Favorite();

				item.title = rawItem.getString("id");
				item.artist = rawItem.getString("res");

				JSONObject clickInfo = rawItem.getJSONObject("click");
				Settings2 info = new Settings2();
				if (clickInfo.has("code"))
				{
					info.name = clickInfo.getString("code");
				}
				if (clickInfo.has("name"))
				{
					info.tag = clickInfo.getString("name");
				}
				if (clickInfo.has("delay"))
				{
					info.description = clickInfo.getString("delay");
				}
				// A named action links only when this layout's button_actions defined that key.
				// Otherwise a key-code set is made below.
				if (clickInfo.has("action") && !actionsByName.isEmpty())
				{
					if (actionsByName.containsKey(clickInfo.getString("action")))
					{
						info.commandSet = actionsByName.get(clickInfo.getString("action"));
					}
				}
				if (clickInfo.has("continuous"))
				{
					// continuous is compared as text, so both a JSON true and the string "true"
					// lock the click.
					String continuous_value = (clickInfo.get("continuous")).toString().trim();
					if (continuous_value.equals("true"))
					{
						info.locked = true;
					}
					else
					{
						info.locked = false;
					}
				}

				if (clickInfo.has("name"))
				{
					info.tag = clickInfo.getString("name");
				}
				if (clickInfo.has("message"))
				{
					info.link = clickInfo.getString("message");
				}
				if (clickInfo.has("cmd"))
				{
					info.icon = clickInfo.getString("cmd");
				}
				if (clickInfo.has("action_supported"))
				{
					info.visible = clickInfo.getBoolean("action_supported");
				}

				// Buttons without a named action just send their key code
				if (info.commandSet == null)
				{
					info.commandSet = keyCodeSet(info.name);
				}
				item.info = info;

				if (rawItem.has("long_click"))
				{
					JSONObject extraClickInfo = rawItem.getJSONObject("long_click");
					Settings2 extraInfo = new Settings2();
					if (extraClickInfo.has("code"))
					{
						extraInfo.name = extraClickInfo.getString("code");
					}
					if (extraClickInfo.has("continuous"))
					{
						// Here the raw value is compared with the string "true", so only that
						// string sets locked; a JSON boolean true does not.
						if ((extraClickInfo.get("continuous")).equals("true"))
						{
							extraInfo.locked = true;
						}
					}
					// Like a click without a named action, the long press sends its key code.
					extraInfo.commandSet = keyCodeSet(extraInfo.name);
					item.extraInfo = extraInfo;
				}

				items[i] = item;
			}
			return items;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

	}



	/**
	 * Maps icon file names to paths: first assets icons/<density>, then either
	 * files/Remote/<density> when it exists or assets app_layouts/<layout>/icons/<density>. Later
	 * entries replace earlier ones with the same name. Any failure returns the map built so far.
	 */
	private static HashMap<String, String> loadIcons(Context context, String layout, MediaGroup group)
	{
		HashMap<String, String> iconPaths = new HashMap<String, String>();
		try
		{

			AssetManager am = context.getAssets();
			String currentpathFromDpiFolder = "icons/" + SoftController.getDensityBucket(context);
			String[] icons = am.list(currentpathFromDpiFolder);

			// Listed names are relative to the folder, so the folder is prefixed to form each
			// path.
			for (String icon : icons)
			{
				iconPaths.put(icon, currentpathFromDpiFolder + File.separator + icon);
			}
			String currentLayoutFolder = "app_layouts/" + layout + "/icons/" + SoftController.getDensityBucket(context);
			String[] remoteArray;
			String remotePath = context.getFilesDir().getAbsolutePath() + File.separator + "Remote";
			File remoteFile = new File(remotePath);
			if (remoteFile.exists())
			{
				currentpathFromDpiFolder = context.getFilesDir().getAbsolutePath() + File.separator + "Remote" + File.separator + SoftController.getDensityBucket(context);
				File file = new File(currentpathFromDpiFolder);
				if (file.exists())
				{
					remoteArray = file.list();
				}
				else
				{
					currentpathFromDpiFolder = currentLayoutFolder;
					remoteArray = am.list(currentLayoutFolder);
				}
			}
			else
			{
				currentpathFromDpiFolder = currentLayoutFolder;
				remoteArray = am.list(currentLayoutFolder);
			}
			for (String icon : remoteArray)
			{
				iconPaths.put(icon, currentpathFromDpiFolder + File.separator + icon);
			}
			new StringBuilder("Before : ").append(group.items.containsKey(group.id)).append(" : ")
					.append(group.id);
			// group.id holds sos_button_key. When a button has that id, its code becomes the
			// controller's sosKey and its icon becomes the screenshot bitmap.
			if (group.items.containsKey(group.id))
			{
				Favorite sosItem = group.items.get(group.id);
				new StringBuilder("Load SOS Button : ").append(
						sosItem.artist);
				// A non-numeric code throws here into the outer catch, leaving the icon map as
				// already filled.
				SoftController.getInstance(context).sosKey = Integer.parseInt(
						sosItem.info.name);
				try
				{
					String sosIcon = iconPaths.get(sosItem.artist);
					// Paths under files/Remote are decoded from disk; all others are opened as
					// assets.
					if (sosIcon.contains(context.getFilesDir().getAbsolutePath() + File.separator + "Remote"))
					{
						SoftController.getInstance(context).screenshot = BitmapFactory.decodeFile(sosIcon);

					}
					else
					{
						InputStream stream = context.getAssets().open(sosIcon);
						SoftController.getInstance(context).screenshot = BitmapFactory.decodeStream(stream);
						stream.close();
					}

				}
				catch (Exception e)
				{
					Log.e(TAG, "loadSosIcon: ", e);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return iconPaths;
	}

	/**
	 * Returns the controller's STB vendor id. When that is -1, it parses VendorProperties' id as
	 * an int instead. A parse failure is logged and -1 is returned.
	 */
	private static int currentVendor(Context context)
	{
		int stbVendorId = SoftController.getInstance(context).getStbVendorId();
		if (stbVendorId == -1)
		{
			try
			{
				stbVendorId = Integer.parseInt(VendorProperties.getVendorId());
			}
			catch (Exception e)
			{
				Log.e(TAG, "getStbVendor: ", e);
			}
		}
		return stbVendorId;
	}

	public RemoteLoader()
	{
	}

}
