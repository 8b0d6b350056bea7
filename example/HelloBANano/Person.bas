B4J=true
Group=Default Group
ModulesStructureVersion=1
Type=Class
Version=9.8
@EndOfDesignText@
Sub Class_Globals
	Private Name As String
End Sub

Public Sub Initialize(aName As String)
	Name = aName
End Sub

Public Sub Hello(Greeting As String) As String
	Return Greeting & ", " & Name & "!"
End Sub
