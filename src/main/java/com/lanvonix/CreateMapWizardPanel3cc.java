package com.lanvonix;

/**
 * Wizard step that reads the documents of reference manager files (RIS, EndNote and RefWorks)
 * for a term map, as CreateMapWizardPanel3cb does for bibliographic database files.
 */
public class CreateMapWizardPanel3cc extends CreateMapWizardPanel3cb
{
	public static final String IDENTIFIER = "3cc";

	public CreateMapWizardPanel3cc(DirectorySettings directorySettings, FileSettings fileSettings)
	{
		super(IDENTIFIER, directorySettings, fileSettings, 6, 8);
	}
}
