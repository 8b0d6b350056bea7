B4J=true
Group=Default Group
ModulesStructureVersion=1
Type=StaticCode
Version=9.8
@EndOfDesignText@
'Static code module
Sub Process_Globals
	Private Factor As Int = 2
End Sub

Public Sub Twice(Value As Int) As Int
	Return Value * Factor
End Sub
